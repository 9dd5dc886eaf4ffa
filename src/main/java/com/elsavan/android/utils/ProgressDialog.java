/*
 * Builds a cancelable alert dialog from an inflated layout that holds a message text view, then
 * shows, updates and dismisses it. create must run before show or dismiss, because those use the
 * dialog it builds without a null check. setText does nothing before create has set the text view,
 * and it also does nothing when given null.
 */
package com.elsavan.android.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elsavan.android.hime.R;

public class ProgressDialog {

    protected Context 		 mContext;
    protected AlertDialog 	 mAlertDialog;
    protected TextView 		 mTextView;
    
    public ProgressDialog(Context context) {
    	mContext    = context;
    }
 
    // 프로그레스 다이얼로그를 생성한다.
    public void create(String message) {
        //  mAlertDialog 를 만들기 위한 준비과정
        AlertDialog.Builder builder  	 = null;
        //  Dialog layout 설정을 위한 view
        View 		    dialogLayout = null;
        //  view 설정을 위한 객체
        LayoutInflater  inflater     = null;
        
        inflater     = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );         
        // Inflating with a null root ignores the attach flag, so the layout comes back unattached
        // for the builder to host.
        dialogLayout = inflater.inflate( R.layout.progress_dialog, null, true );
        
        //  Progressbar 멘트 설정
        mTextView = (TextView) dialogLayout.findViewById(R.id.message);
        mTextView.setText(message); 
        
        //  동작을 하기 위한 객체 지정
        builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        // Back can close the dialog, so it may already be gone when dismiss is called.
        builder.setCancelable(true);
        builder.setView(dialogLayout);
        
        //  대화상자 생성
        mAlertDialog = builder.create();
    }
 
    public void setText(String message) {
    	if(mTextView != null) {
    		if(message != null) {
    			mTextView.setText(message);
    		}
    	}
    }
    
    // 프로그레스 다이얼로그를 보여준다.
    public void show() {
        mAlertDialog.show();
        if(mAlertDialog.getWindow() != null) {
        	WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        	Window dw = mAlertDialog.getWindow();
        	lp.copyFrom(dw.getAttributes());
        	// Copying the window's current attributes keeps all other settings and changes only
        	// the size, so the dialog wraps its content.
        	lp.width  = WindowManager.LayoutParams.WRAP_CONTENT;
        	lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        	mAlertDialog.getWindow().setAttributes(lp);
        }
    }

    // 프로그레스 다이얼로그를 숨긴다.
    public void dismiss() {
    	mAlertDialog.dismiss();
    }

}
