/*
 * Wraps a native Hangul input engine from a JNI library, keeping its handle in mNativeHand and
 * forwarding key, dictionary, candidate, hanja and emoji calls to it. init first makes sure the
 * storage directory holds .dic files. It copies them from the "dict" asset folder, or from the
 * main OBB expansion file when that folder lists nothing, and then creates the engine from the
 * main, user and frequency dictionary paths. Each key passed to input or hwInput is composed
 * natively, and the composing and committed strings are copied into two zero-terminated char
 * buffers that getCompose and getConfirm read back. Most wrappers do nothing and return a default
 * while the handle is 0, so init has to succeed first, and kill releases the engine.
 */
package com.elsavan.android.hangul;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.elsavan.android.hime.HIME;
import com.elsavan.android.hime.HIMEManager;
import com.elsavan.android.hime.HIMPreference;
import com.elsavan.android.utils.Glog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HanInput {

	/**
	 * Native engine handle; 0 means no engine exists, and most methods below check it before
	 * calling native code.
	 */
	private long	mNativeHand			= 0l;
	/**
	 * Last method accepted by setMethod, kept only after the range check against INPUT_METHOD_MAX.
	 */
	private int		mMethod				= 0;
	private int		mInputRes			= 0;
	/**
	 * Passed to nativeSetMethod; replaceDict sets it to true for one fixed dictionary GUID and
	 * false for every other, and the new value reaches the engine only on the next setMethod call.
	 */
	private boolean	mModernHan			= true;
	/**
	 * Composing text from the last input or hwInput call, ended by a 0 char; getCompose and
	 * getKeyCount read it.
	 */
	private char[]	mCompo				= new char[128];
	/**
	 * Committed text from the last key, stored in the same zero-terminated form as mCompo and read
	 * by getConfirm.
	 */
	private char[]	mConfr				= new char[128];
	private String	mSys_dict_file;
	private String	mUsr_dict_file;

	private static final int	MAX_CHAR_BUF			= 128;
	private static final int	MAX_PATH_FILE_LENGTH	= 100;

	private static final int	AUTOHAN_END_OF_INPUT	= 12;
	private static final int	AUTOHAN_DEL_KEY			= 8;
	private static final int	AUTOHAN_SEPERATOR_KEY	= 222;

	public HanInput() {
	}

	static {
		// A failed load is only logged, so the class still loads, but the first native call then
		// throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("jungleime_jni");
		} catch (UnsatisfiedLinkError e) {
			Glog.e("HanInput: Could not load native library libjungleime_jni: " + e.toString());
		}
	}

	/**
	 * Asset 저장할 폴더(toPath)가 없는경우 생성한다.
	 * Asset(fromAssetPath)의 사전이 toPath에 없거나 오래된경우 Asset(fromAssetPath)의 사전을 복사한다.
	 * 버전이 같거나 최신이면 복사하지 않는다.
	 * 
	 * @param fromAssetPath
	 *            사전이 들어 있는 Asset 폴더
	 * @param toPath
	 *            사전을 복사할 경로
	 * @return 모두 복사했으면 true, 복사하지 않았거나 복사 중 오류가 발생한 경우 false
	 */
	private boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {

		try {

			// Names listed here decide the branch below: a non-empty list copies from assets, and
			// an empty list falls back to the OBB expansion file.
			String[] files = assetManager.list(fromAssetPath);
			// 복사할 디렉토리
			File dir = new File(toPath);
			dir.mkdirs();
			boolean res = true;

			// Every name in mPCDictName is removed from the target directory before any copying,
			// whichever branch runs afterwards.
			for (String dictName : HIME.Factory.mPCDictName) {
					File file = new File(toPath+ "/" + dictName);
					if (file.exists()) {
						file.delete();
					}
			}
			if (files.length > 0) {

				Glog.d("Asset 사용: " + fromAssetPath);

				for (String file : files) {
					Glog.d("Asset의 사전 복사 작업: " + file);
					// An entry with a dot is treated as a file and any other as a subfolder, which
					// is copied recursively into a matching subdirectory.
					if (file.contains(".")) {
						Glog.d("dictName 에  . 있음: " + file);
						// 사전 버전 확인
						if (isNewVersionAssetDict(assetManager, file, toPath + "/" + file)) {
							Glog.d("Asset의 사전이 새버전임: " + file);
							// 사전 복사
							Glog.d("Asset 사전 복사 시작: " + file);
							res &= copyAsset(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
							Glog.d("Asset 사전 복사 끝: " + file);
						} else {
							Glog.d("Asset의 사전이 버젼이 같거나 최신이 아님(복사안함): " + file);
							// A dictionary that is already current also makes the overall result
							// false, so false can mean "nothing needed copying" as well as an
							// error.
							res = false;
						}
					} else {
						Glog.d("dictName 에  . 없음: " + file);
						Glog.d("copyAssetFolder : " + file);
						res &= copyAssetFolder(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
					}

					Glog.d("#### 1회전 끝 " + file);
				}

			} else {
				Glog.d("Odd 사용: " + fromAssetPath);

				// Only names containing ".dic" are taken from the expansion file; each one is
				// version-checked the same way as an asset before copying.
				for (String dictName : HIME.Factory.mMobileDictName) {
					if (dictName.contains(".dic")) {

						// 사전 버전 확인
						if (isNewVersionAssetDict(assetManager, dictName, toPath + "/" + dictName)) {
							// 사전 복사
							res &= copyObb(dictName, toPath + "/" + dictName);
						} else
							res = false;
					}
				}
			}

			// Results are ANDed, so one failed or skipped file makes the whole call return false
			// while the other files are still copied.
			return res;
		} catch (Exception e) {
			Glog.d("ERROR in copyAssetFolder: " + fromAssetPath);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * ASSET 사전과 복사할 사전(toPath) 버전을 확인해서
	 * 복사할 사전이 없거나 오래된 경우 true
	 * 복사할 사전이 최신인 경우 false
	 * 
	 * @param assetDictName
	 *            Asset 사전 이름
	 * @param toDictPath
	 *            복사할 저장소
	 * @return Asset 사전이 더 최신이거나 복사할 사전이 없으면 true, 아니면 false
	 */
	private boolean isNewVersionAssetDict(AssetManager assetManager, String assetDictName, String toDictPath) {

		Glog.d("isNewVersionAssetDict 시작 : asset Dict Name = " + assetDictName + ", toPath = " + toDictPath);
		// 사전이 저장할 파일이 없으면 true
		File file = new File(toDictPath);
		// A missing target always counts as outdated, so the first copy happens without reading
		// any version.
		if(!file.exists())
			return true;

		
		int assetDictVer = 0;
		// The asset version is the mDictVer entry at the same index as the matching name in
		// mMobileDictName; a name not in the table keeps version 0, so an existing file is kept
		// unless its reported version is negative.
		for (int i = 0; i < HIME.Factory.mMobileDictName.length; i++) {
			Glog.d("For 문 돌기  : " + i);
			if (HIME.Factory.mMobileDictName[i].equals(assetDictName)) {
				Glog.d("같은이름 있음 : " + assetDictName);
				assetDictVer = HIME.Factory.mDictVer[i];
				break;
			}
		}
		Glog.d("assetDictVer  : " + assetDictVer);

		// 저장된 사전 파일의 버전을 구함
		int toDictVer = nativeGetDictVersion(toDictPath);
		Glog.d("toDictVer  : " + toDictVer);
		
		// Asset 사전의 버전이 복사할 사전 버전 보다 높을 경우 true를 리턴한다.
		if (assetDictVer > toDictVer) {
			Glog.d("Asset 이 최신버젼임 ");
			return true;
		} else {
			Glog.d("Asset 이 최신버젼이 아님 ");
			return false;
		}

	}

	/**
	 * Asset의 fromAssetPath 파일을 toPath 파일로 복사한다.
	 * 
	 * @param fromAssetPath
	 *            Asset사전 이름
	 * @param toPath
	 *            복사할 사전 이름
	 * @return 복사에 성공하면 true, 아니면 false
	 */
	private boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
		InputStream in = null;
		OutputStream out = null;

		try {
			in = assetManager.open(fromAssetPath);
			File file = new File(toPath);
			// The old file is deleted and recreated rather than overwritten; if createNewFile
			// returns false the method returns false without writing.
			if (file.exists())
				if (file.delete())
					Glog.d("파일 삭제 : " + toPath + ", Asset Ver:" + 0 + ", to Ver:" + 0);

			if (file.createNewFile()) {
				Glog.d("파일 생성 : " + toPath);
				out = new FileOutputStream(toPath);
				copyFile(in, out);
				// Streams are closed here and set to null so the finally block closes them only
				// when an exception interrupted the copy.
				in.close();
				out.flush();
				out.close();
				in = null;
				out = null;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
		return true;
	}
	
	private boolean copyObb(String assetDictName, String toPath) {
		InputStream in = null;
		OutputStream out = null;

		try {
			PackageInfo pInfo = HIME.getInstance().getPackageManager().getPackageInfo(
					HIME.getInstance().getPackageName(), 0);
			File main = new File(Environment.getExternalStorageDirectory()
					+ "/Android/obb/" + HIME.getInstance().getPackageName());
			// Without the obb folder or the entry no stream is opened, and the method returns false
			// before it touches the target file.
			if (main.exists()) {
				// From API 28 the long version code names the file, so version 5 opens
				// "main.5.<package>.obb" in the package's obb folder.
				if (Build.VERSION.SDK_INT  >= 28) {
					main = new File(main + File.separator + "main." + pInfo.getLongVersionCode() + "." + HIME.getInstance().getPackageName() + ".obb");
					Glog.d("파일 복사준비 : main." + pInfo.getLongVersionCode() + "." + HIME.getInstance().getPackageName() + ".obb");
				}
				else {
					main = new File(main + File.separator + "main." + pInfo.versionCode + "." + HIME.getInstance().getPackageName() + ".obb");
					Glog.d("파일 복사준비 : main." + pInfo.versionCode + "." + HIME.getInstance().getPackageName() + ".obb");
				}
				Glog.d("파일 복사준비 : " + assetDictName);
				// The dictionary is read as a named entry inside the expansion zip; a missing
				// entry leaves in null and the method returns false.
				ZipResourceFile expansionFile = new ZipResourceFile(main.toString());
				in = expansionFile.getInputStream(assetDictName);
			}
			if (in == null)
				return false;
			
			// The target is replaced the same way as in copyAsset: delete, create, and then copy
			// the stream.
			File file = new File(toPath);
			if (file.exists())
				if (file.delete())
					Glog.d("파일 삭제 : " + toPath + ", Asset Ver:" + 0 + ", to Ver:" + 0);

			if (file.createNewFile()) {
				Glog.d("파일 생성 : " + toPath);
				out = new FileOutputStream(toPath);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
				in = null;
				out = null;
			} else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
		return true;
	}

	
	
	/**
	 * Copies in 4096-byte chunks until read returns -1; it does not close either stream, which
	 * stays the caller's job.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public boolean init(Context context) {
		Glog.d("### HanInput : init -> start");
		HIMEManager manager = HIMEManager.getInstance(context);
		if (manager == null)
			Glog.e("### ERROR : HanInput : init -> HIME.getHIMEManager() == null");
		// Paths below are built by joining this directory directly with file names, so it has to
		// end with a separator.
		String dictFileDir = manager.getStoragePath(context);
		Glog.d("### HanInput : init -> dictFileDir = " + dictFileDir);

		AssetManager assetManager = context.getAssets();

		File file = new File(dictFileDir);

		// The directory counts as empty when it does not exist or is not a directory.
		boolean isEmpty = (file.exists() && file.isDirectory()) ? false : true;

		// 저장된 사전(.dic) 파일 수 확인
		int nFile = 0;
		if (file.isDirectory()) {
			File[] list = file.listFiles();
			for (File sysDict : list) {
				if (sysDict.getName().endsWith(".dic"))
					++nFile;
			}
		}
		// Copying happens only when no .dic file is present, so existing dictionaries are not
		// refreshed here even if the assets hold newer versions.
		if (isEmpty || nFile == 0)
			copyAssetFolder(assetManager, "dict", dictFileDir);
		
		
		// The engine is created once; calling init again reuses the existing handle and only
		// repeats the dictionary check.
		if (mNativeHand == 0l) {
			Glog.d("### HanInput : init -> call nativeCreateHanInput()");
			manager.refreshGUIDList(context, this);
			HIMPreference pref = HIMPreference.getStaticInstance(context);
			// The same selected GUID gives the main, user and frequency file names, so all three
			// belong to one dictionary set.
			mNativeHand = nativeCreateHanInput(dictFileDir + manager.getMainDictFileName(pref.getSelectDictGUID(context)),
					dictFileDir + manager.getUserDictFileName(pref.getSelectDictGUID(context)),
					dictFileDir + manager.getFreqDBFileName(pref.getSelectDictGUID(context)));
		}
		
		// Success means only that a non-zero handle exists, whether created now or earlier.
		return mNativeHand != 0 ? true : false;
	}

	public void initHanjaDict(Context context) {
		HIMEManager manager = HIMEManager.getInstance(context);
		String dictFileDir = manager.getStoragePath(context);
		// The hanja engine uses fixed file names in the storage directory and needs no handle.
		nativeInitHanjaEngine(dictFileDir + "ko_kr_jg_hangul.dic", dictFileDir + "ko_kr_jg_hangul.udic");
	}

	public void closeHanjaDict() {
		nativeCloseHanjaEngine();
	}

	public boolean replaceDict(Context context, String guidStr) {
		Glog.i("### replaceDict : guidStr");
		HIMEManager manager = HIMEManager.getInstance(context);

		String mainPath = manager.getMainDictFilePath(context);
		String usrPath = manager.getUserDictFilePath(context);
		String freqPath = manager.getFreqDBFilePath(context);
		// The flag is reset first and turned on only for the one GUID checked below.
		mModernHan = false;
		String main = manager.getMainDictFileName(guidStr);
		String usr = manager.getUserDictFileName(guidStr);
		String freq = manager.getFreqDBFileName(guidStr);
		
		if (guidStr.equals("6501952D816A4EC197AC72612BAADE94")) {
			mModernHan = true;
		} 
		
		new File(freqPath + freq).exists();
		// The returned handle replaces the old one, and the method returns true whatever the
		// native call produced.
		mNativeHand = nativeReplaceDictionary(mNativeHand, mainPath + main, usrPath + usr, freqPath + freq);

		return true;
	}

	public void kill() {
		if (mNativeHand != 0) {
			nativeDestroyHanInput(mNativeHand);
			mNativeHand = 0l;
		}
	}

	public void exportUserDict(String dictMainPath, String dictUserPath, String freqDBPath, String userDictExpPath,
			long gap) {
		// Dictionaries are swapped to the given paths first so that the export runs against the
		// newly returned handle.
		mNativeHand = nativeReplaceDictionary(mNativeHand, dictMainPath, dictUserPath, freqDBPath);
		nativeExportUserDict(mNativeHand, dictUserPath, userDictExpPath, gap);
	}

	public void importUserDict(String dictMainPath, String dictUserPath, String freqDBPath, String userDictExpPath) {
		// As in exportUserDict, the dictionary swap comes first and the import uses the handle it
		// returns.
		mNativeHand = nativeReplaceDictionary(mNativeHand, dictMainPath, dictUserPath, freqDBPath);
		nativeImportUserDict(mNativeHand, dictUserPath, userDictExpPath);
	}

	public void setHangulInputMode(boolean enableAutoReorder, int mode) {
		if (mNativeHand != 0) {
			Glog.d("HanInput:setHangulInputMode:hanInputMethod=" + mode);
			nativeSetHangulInputMode(enableAutoReorder, mode);
		}
	}

	public void setSwitchHanjaType(boolean overtype) {
		if (mNativeHand != 0) {
			nativeSetSwitchHanjaType(overtype);
		}
	}

	public void setHangulSpellOfPinyin(int pinyinMode) {
		if (mNativeHand != 0) {
			nativeSetHangulSpellOfPinyin(pinyinMode);
		}
	}

	public void setAllowAllJamo(boolean allowNoChoJungJongHangul) {
		if (mNativeHand != 0) {
			nativeSetAllowAllJamo(allowNoChoJungJongHangul);
		}
	}

	public void setAllowExtHanja(boolean allowExtHanja) {
		if (mNativeHand != 0) {
			nativeSetAllowExtHanja(allowExtHanja);
		}
	}

	public void setMethod(int newMethod) {
		// Values outside 0 to INPUT_METHOD_MAX-1 are ignored silently; 2 equals INPUT_METHOD_MAX
		// and is rejected.
		if (newMethod < 0 || newMethod >= INPUT_METHOD_MAX) {
			return;
		}
		mMethod = newMethod;
		if (mNativeHand != 0) {
			nativeSetMethod(mNativeHand, newMethod, mModernHan);
		}
	}

	public int getToneCount(){
		int count = 0;
		if(mNativeHand!=0) {
			count = nativeGetToneCount(mNativeHand);
		}
		return count;
	}

	public int getToneChar(int pos){
		int tone = 0;
		if(mNativeHand!=0) {
			tone = nativeGetToneChar(mNativeHand,pos);
		}
		return tone;
	}

	public boolean input(int key) {

		// Both buffers are cleared first so that a call without an engine leaves empty compose and
		// confirm strings.
		mConfr[0] = 0;
		mCompo[0] = 0;

		boolean res = false;

		if (mNativeHand != 0) {
			res = nativeCompo(mNativeHand, key);
			String compo = getComposingString();
			String confr = getResString();

			if (compo != null) {
				// The copied string must be shorter than the 128-char buffer so the terminating 0
				// still fits.
				for (int idx = 0; idx < compo.length(); idx++)
					mCompo[idx] = compo.charAt(idx);
				mCompo[compo.length()] = 0;
			}

			if (confr != null) {
				for (int idx = 0; idx < confr.length(); idx++)
					mConfr[idx] = confr.charAt(idx);
				mConfr[confr.length()] = 0;
			}
		}

		return res;
	}

	/**
	 * Same as input: the key goes through nativeCompo and both buffers are refilled from the
	 * engine.
	 */
	public boolean hwInput(int key) {
		mConfr[0] = 0;
		mCompo[0] = 0;
		boolean res = false;

		if (mNativeHand != 0) {
			res = nativeCompo(mNativeHand, key);
			String compo = getComposingString();
			String confr = getResString();

			if (compo != null) {
				for (int idx = 0; idx < compo.length(); idx++)
					mCompo[idx] = compo.charAt(idx);
				mCompo[compo.length()] = 0;
			}

			if (confr != null) {
				for (int idx = 0; idx < confr.length(); idx++)
					mConfr[idx] = confr.charAt(idx);
				mConfr[confr.length()] = 0;
			}
		}

		return res;
	}

	public int getKeyCount() {
		// Reports only whether composing text exists, 1 or 0, and not how many keys were typed.
		return (mCompo[0]) != 0 ? 1 : 0;
	}

	public boolean delete() {
		// The delete key is sent through input so both buffers are refreshed after the deletion.
		return input(AUTOHAN_DEL_KEY);
	}

	public String getSpellString() {
		String spell = null;
		if (mNativeHand != 0) {
			spell = nativeGetSpellString(mNativeHand);
		}
		return spell;
	}

	public String getComposingString() {
		String composition = null;
		if (mNativeHand != 0) {
			// The false flag requests the plain composing string, and getComposingStringOrg passes
			// true.
			composition = nativeGetComposingString(mNativeHand, false);
		}
		return composition;
	}

	public String getComposingStringOrg() {
		String composition = null;
		if (mNativeHand != 0) {
			composition = nativeGetComposingString(mNativeHand, true);
		}
		return composition;		
	}

	public String getResString() {
		String resString = null;
		if (mNativeHand != 0) {
			resString = nativeGetResString();
		}
		return resString;
	}

	public void reset() {
		if (mNativeHand != 0) {
			// Buffers are cleared only when an engine exists; without one they keep their last
			// contents.
			mCompo[0] = 0;
			mConfr[0] = 0;
			nativeClear(mNativeHand);
		}	
	}

	public int getCompose(StringBuilder sb) {
		if (mNativeHand != 0) {
			// The builder is emptied and refilled up to the 0 terminator, and the returned length
			// equals what was appended; without an engine it is left untouched and 0 is returned.
			sb.setLength(0);
			int len = getCharsLen(mCompo);
			if (len > 0)
				sb.append(mCompo, 0, len);
			return len;
		}
		return 0;
	}

	public int getConfirm(StringBuilder sb) {
		if (mNativeHand != 0) {
			sb.setLength(0);
			int len = getCharsLen(mConfr);
			if (len > 0)
				sb.append(mConfr, 0, len);
			return len;
		}
		return 0;
	}

	private int getCharsLen(char[] chars) {
		int len = 0;
		// Relies on a 0 char inside the array; input and hwInput always write one after the copied
		// text.
		while (chars[len] != 0) {
			len++;
		}
		return len;
	}

	public boolean getOverCompo() {
		if (mNativeHand != 0)
			return nativeGetOverCompo();
		// With no engine this reports true.
		return true;
	}

	public void saveUserDict() {
		// Unlike the guarded wrappers, this forwards mNativeHand as it is, so it belongs after a
		// successful init; compo and setLastSyncTime work the same way.
		nativeSaveUserDict(mNativeHand);
	}

	public int getCandidateCount() {

		int candidate_count = 0;

		if (mNativeHand != 0) {
			candidate_count = nativeGetCandidateCount(mNativeHand);
		}
		return candidate_count;
	}

	public String getCandidate(int pos) {
		String str = null;

		if (mNativeHand != 0) {
			str = nativeGetCandidate(mNativeHand, pos);
		}
		return str;
	}

	/**
	 * Returns 0 without an engine; otherwise it returns whatever the engine reports for the chosen
	 * word.
	 */
	public int setPredictionCandidate(String selectedWord) {
		int ret = 0;
		if (mNativeHand != 0) {
			ret = nativeSetPredictionCandidate(mNativeHand, selectedWord);
		}
		return ret;
	}

	public boolean compo(int code) {
		return nativeCompo(mNativeHand, code);
	}

	public String getDictName(String dictPath, boolean bTitle) {
		return nativeGetDictName(dictPath, bTitle);
	}

	public String getDictGUID(String dictPath) {
		return nativeGetDictGUID(dictPath);
	}

	public int getDictVer(String dictPath) {
		return nativeGetDictVersion(dictPath);
	}

	public int getDictLocale(String dictPath) {
		return nativeGetDictLocale(dictPath);
	}

	public boolean isTimerNecessary() {
		return nativeIsTimerNecessary();
	}

	public void notifyTimerExpire() {
		nativeNotifyTimerExpire();
	}

	public int timerExpired() {
		return nativeTimerExpired();
	}

	public boolean isSupportUserDict(String dictPath) {
		return nativeIsSupportUserDict(dictPath);
	}

	public boolean isSupportDict(String dictPath, String zone) {
		return nativeIsSupportDict(dictPath, zone);
	}

	public boolean isSupportHanChnInput() {
		return nativeIsSupportHanChnInput();
	}

	public boolean isAcceptableKey(String keyWord) {
		int code = 0;

		// Only a one-char string gives a code point, "a" sends 97; any longer or empty string
		// sends 0.
		if (keyWord.length() == 1) {
			code = Character.codePointAt(keyWord, 0);
		}
		return nativeIsAcceptableKey(code);
	}

	/**
	 * Returns a count from the engine; getHanjaByIndex then reads entries from the list this call
	 * collected.
	 */
	public int collectHanjaListByHangul(String hangul) {
		return nativeCollectHanjaListByHangul(hangul);
	}

	public String getHanjaByIndex(int index) {
		return nativeGetHanjaByIndex(index);
	}

	public String collectHangul(String hanja) {
		return nativeCollectHangul(hanja);
	}

	public void clearInnerComposition() {
	}

	public boolean registerUserDic(String hangul, String hanja) {
		return nativeRegisterUserDic(hangul, hanja);
	}

	public void setFilterOutExtensionHanja(boolean filterOut) {
		if (mNativeHand != 0) {
			nativeSetFilterOutExtensionHanja(mNativeHand, filterOut);
		}
	}

	public int[] getExtraInfo() {
		// Returns null, not an empty array, when no engine exists.
		if (mNativeHand != 0) {
			return nativeGetExtraInfo(mNativeHand);
		}

		return null;
	}

	public void setSelection(int start, int end) {
		if (mNativeHand != 0)
			nativeSetSelection(mNativeHand, start, end);
	}

	/**
	 * Emoji lookups take no handle and work without init.
	 */
	public String getEmoji(int listIndex, int resIndex, int category) {
		return nativeGetEmoji(listIndex, resIndex, category);
	}
	public int getEmojiCount(int listIndex, int category) {
		return nativeGetEmojiCount( listIndex, category);

	}

	public void setLastSyncTime(long time) {
		nativeSetLastSyncTime(mNativeHand, time);
	}

	/**
	 * init treats a returned 0 as failure.
	 */
	private native long nativeCreateHanInput(String dictPath, String usrPath, String freqPath);

	private native int nativeDestroyHanInput(long code);

	/**
	 * The result becomes the new handle in replaceDict, exportUserDict and importUserDict.
	 */
	private native long nativeReplaceDictionary(long code, String dictPath, String userPath, String freqPath);

	private native void nativeExportUserDict(long code, String dictPath, String binDictPath, long gap);

	private native void nativeImportUserDict(long code, String dictPath, String binDictPath);

	private native void nativeSetHangulInputMode(boolean enableAutoReorder, int hangulInputMode);

	private native void nativeSetSwitchHanjaType(boolean overtype);

	private native void nativeSetHangulSpellOfPinyin(int spellMode);

	private native void nativeSetAllowAllJamo(boolean allowNoChoJungJongHangul);

	private native void nativeSetAllowExtHanja(boolean allowExtHanja);

	private native void nativeSetMethod(long code, int method, boolean modern);

	private native int nativeGetToneCount(long code);

	private native int nativeGetToneChar(long code,int pos);

	private native boolean nativeCompo(long code, int key);

	private native void nativeClearInnerComposition(long code);

	private native String nativeGetSpellString(long code);

	private native String nativeGetComposingString(long code,boolean completion);

	private native String nativeGetResString();

	private native void nativeClear(long code);

	private native boolean nativeGetOverCompo();

	private native void nativeSaveUserDict(long code);

	private native int nativeGetCandidateCount(long code);

	private native String nativeGetCandidate(long code, int pos);

	private native int nativeSetPredictionCandidate(long code, String word);

	private native boolean nativeIsAcceptableKey(int code);

	private native int nativeGetDictLocale(String dictPath);

	private native boolean nativeIsTimerNecessary();

	private native void nativeNotifyTimerExpire();

	private native int nativeTimerExpired();

	private native boolean nativeIsSupportUserDict(String dictPath);

	private native boolean nativeIsSupportDict(String dictPath, String zone);

	private native boolean nativeIsSupportHanChnInput();

	private native String nativeGetDictName(String dictPath, boolean bTitle);

	private native String nativeGetDictGUID(String dictPath);

	private native int nativeGetDictVersion(String dictPath);

	private native int nativeCollectHanjaListByHangul(String hangul);

	private native String nativeCollectHangul(String hanja);

	private native String nativeGetHanjaByIndex(int index);

	private native void nativeInitHanjaEngine(String hanjaDic, String hanjaUsrDic);

	private native void nativeCloseHanjaEngine();

	private native boolean nativeRegisterUserDic(String hangul, String hanja);

	private native void nativeSetFilterOutExtensionHanja(long code, boolean filterOut);

	private native int[] nativeGetExtraInfo(long code);

	private native void nativeSetSelection(long code, int start, int end);

	private native String nativeGetEmoji(int listIndex, int resIndex, int category);

	private native int nativeGetEmojiCount(int listIndex, int category);

	private native void nativeSetLastSyncTime(long code, long syncTime);

	/**
	 * INPUT_METHOD_MAX is the exclusive upper bound that setMethod checks.
	 */
	public static final int INPUT_METHOD_QWERTY   = 0;
	public static final int INPUT_METHOD_CHUNJIIN = 1;
	public static final int INPUT_METHOD_MAX      = 2;

}
