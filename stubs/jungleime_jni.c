/*
 * Replacement for libjungleime_jni, the maker's native input engine, which can't be had here.
 * It implements the 43 natives that a Java path reaches of the 47 that
 * com.elsavan.android.hangul.HanInput declares, and hands the real work on to Debian's libhangul:
 *   - Korean (Korean on): methods 0 2-set ("2"), 1 old Hangul ("2y"), and, through a small
 *     key-tap machine of its own, 2 Dan, 3 Cheonjiin, 4 Naratgul and 5 Sky. The whole uncommitted
 *     word stays in the engine as the composing string; key 8 removes one jamo (or stroke).
 *   - Hanja: libhangul's Hanja tables (the shipped ko_kr dictionary, else the system table), with
 *     learned pairs searched first and saved to the user file; export writes them out, import
 *     replaces them with the imported file (the server keeps the merged copy).
 *   - Chinese (Korean off): candidates of the current Hangul (or pinyin) spelling from the loaded
 *     dictionary, longest match first, tones, next-word candidates, simplified or traditional. A
 *     Hangul spelling is the loanword transcription (the dictionary's key), the Korean reading of
 *     the characters (from the Hanja table), or either, as the setting says. A pick is learned
 *     (first next time) and kept in the dictionary's user file, in the dictionary's own format.
 *   - Emoji: a small table per tab, with skin tones on tab 1.
 * Dictionary files are the project's own plain text (see src/main/assets/dict): '#' header lines
 * "key: value" (guid, name, title, version, locale, author, input), then key:value:comment lines
 * sorted byte-wise. For the Chinese ones the comment is "pinyin/traditional".
 */
#include <jni.h>
#include <hangul.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define MAX_TOKENS 600
#define MAX_TEXT 512
#define MAX_CANDIDATES 64
#define COMPOSING_LIMIT 100

typedef unsigned int u32;

/* ---------------------------------------------------------------- small text helpers */

static int ucs_len(const u32 *s) { int n = 0; while (s && s[n]) n++; return n; }

static void ucs_append(u32 *dst, const u32 *src) {
    int n = ucs_len(dst), i = 0;
    while (src && src[i] && n < MAX_TEXT - 1) dst[n++] = src[i++];
    dst[n] = 0;
}

static void ucs_append_char(u32 *dst, u32 c) { u32 s[2] = { c, 0 }; ucs_append(dst, s); }

/* UTF-8 <-> code points */
static int utf8_decode(const char *s, u32 *out, int max) {
    const unsigned char *p = (const unsigned char *) s;
    int n = 0;
    while (*p && n < max - 1) {
        u32 c;
        if (*p < 0x80) c = *p++;
        else if ((*p & 0xE0) == 0xC0) { c = (*p++ & 0x1F) << 6; if (*p) c |= (*p++ & 0x3F); }
        else if ((*p & 0xF0) == 0xE0) {
            c = (*p++ & 0x0F) << 12; if (*p) c |= (*p++ & 0x3F) << 6; if (*p) c |= (*p++ & 0x3F);
        } else {
            c = (*p++ & 0x07) << 18; if (*p) c |= (*p++ & 0x3F) << 12;
            if (*p) c |= (*p++ & 0x3F) << 6;
            if (*p) c |= (*p++ & 0x3F);
        }
        out[n++] = c;
    }
    out[n] = 0;
    return n;
}

static void utf8_encode(const u32 *s, char *out, int max) {
    int n = 0;
    for (; s && *s && n < max - 5; s++) {
        u32 c = *s;
        if (c < 0x80) out[n++] = (char) c;
        else if (c < 0x800) { out[n++] = 0xC0 | (c >> 6); out[n++] = 0x80 | (c & 0x3F); }
        else if (c < 0x10000) {
            out[n++] = 0xE0 | (c >> 12); out[n++] = 0x80 | ((c >> 6) & 0x3F); out[n++] = 0x80 | (c & 0x3F);
        } else {
            out[n++] = 0xF0 | (c >> 18); out[n++] = 0x80 | ((c >> 12) & 0x3F);
            out[n++] = 0x80 | ((c >> 6) & 0x3F); out[n++] = 0x80 | (c & 0x3F);
        }
    }
    out[n] = 0;
}

static int utf8_chars(const char *s) { u32 buf[MAX_TEXT]; return utf8_decode(s, buf, MAX_TEXT); }

static jstring new_jstring(JNIEnv *env, const u32 *s) {
    jchar buf[MAX_TEXT * 2];
    int n = 0;
    for (; s && *s && n < MAX_TEXT * 2 - 2; s++) {
        if (*s >= 0x10000) {
            u32 c = *s - 0x10000;
            buf[n++] = (jchar) (0xD800 + (c >> 10));
            buf[n++] = (jchar) (0xDC00 + (c & 0x3FF));
        } else buf[n++] = (jchar) *s;
    }
    return (*env)->NewString(env, buf, n);
}

static jstring new_jstring_utf8(JNIEnv *env, const char *s) {
    u32 buf[MAX_TEXT];
    utf8_decode(s ? s : "", buf, MAX_TEXT);
    return new_jstring(env, buf);
}

/* A Java string as UTF-8 (real UTF-8, not JNI's modified form). */
static char *get_utf8(JNIEnv *env, jstring js) {
    if (!js) return NULL;
    jsize n = (*env)->GetStringLength(env, js);
    const jchar *c = (*env)->GetStringChars(env, js, NULL);
    u32 *cps = calloc(n + 1, sizeof(u32));
    int k = 0;
    for (int i = 0; i < n; i++) {
        u32 ch = c[i];
        if (ch >= 0xD800 && ch < 0xDC00 && i + 1 < n) {
            ch = 0x10000 + ((ch - 0xD800) << 10) + (c[i + 1] - 0xDC00);
            i++;
        }
        cps[k++] = ch;
    }
    (*env)->ReleaseStringChars(env, js, c);
    char *out = malloc(k * 4 + 1);
    int m = 0;
    for (int i = 0; i < k; i++) {
        u32 one[2] = { cps[i], 0 };
        char tmp[8];
        utf8_encode(one, tmp, sizeof tmp);
        memcpy(out + m, tmp, strlen(tmp));
        m += strlen(tmp);
    }
    out[m] = 0;
    free(cps);
    return out;
}

static char *dup_str(const char *s) { return strdup(s ? s : ""); }

/* ---------------------------------------------------------------- dictionary files */

typedef struct {
    char guid[64], name[128], title[128], locale[8], author[128], input[16];
    int version, has_header;
} DictHeader;

static int read_header(const char *path, DictHeader *h) {
    memset(h, 0, sizeof *h);
    FILE *f = path ? fopen(path, "r") : NULL;
    if (!f) return 0;
    char line[1024];
    while (fgets(line, sizeof line, f)) {
        if (line[0] != '#') break;
        char *colon = strchr(line, ':');
        if (!colon) continue;
        *colon = 0;
        char *key = line + 1, *val = colon + 1;
        while (*key == ' ') key++;
        while (*val == ' ') val++;
        val[strcspn(val, "\r\n")] = 0;
        h->has_header = 1;
        if (!strcmp(key, "guid")) snprintf(h->guid, sizeof h->guid, "%s", val);
        else if (!strcmp(key, "name")) snprintf(h->name, sizeof h->name, "%s", val);
        else if (!strcmp(key, "title")) snprintf(h->title, sizeof h->title, "%s", val);
        else if (!strcmp(key, "version")) h->version = atoi(val);
        else if (!strcmp(key, "locale")) snprintf(h->locale, sizeof h->locale, "%s", val);
        else if (!strcmp(key, "author")) snprintf(h->author, sizeof h->author, "%s", val);
        else if (!strcmp(key, "input")) snprintf(h->input, sizeof h->input, "%s", val);
    }
    fclose(f);
    return h->has_header;
}

/* ISO-639-2 code packed little-endian: "zho" = 7301242 */
static int pack_locale(const char *l) {
    if (strlen(l) != 3) return 0;
    return (unsigned char) l[0] | ((unsigned char) l[1] << 8) | ((unsigned char) l[2] << 16);
}

typedef struct { char *key, *value, *comment; } Entry;
typedef struct { Entry *e; int n, cap; } EntryList;

static void list_add(EntryList *l, const char *k, const char *v, const char *c) {
    if (l->n == l->cap) { l->cap = l->cap ? l->cap * 2 : 64; l->e = realloc(l->e, l->cap * sizeof(Entry)); }
    l->e[l->n].key = dup_str(k); l->e[l->n].value = dup_str(v); l->e[l->n].comment = dup_str(c);
    l->n++;
}

static void list_remove(EntryList *l, int i) {
    free(l->e[i].key); free(l->e[i].value); free(l->e[i].comment);
    memmove(l->e + i, l->e + i + 1, (l->n - i - 1) * sizeof(Entry));
    l->n--;
}

static void list_clear(EntryList *l) { while (l->n) list_remove(l, l->n - 1); }

static int list_find(EntryList *l, const char *k, const char *v) {
    for (int i = 0; i < l->n; i++) if (!strcmp(l->e[i].key, k) && !strcmp(l->e[i].value, v)) return i;
    return -1;
}

/* puts the entry first (most recent first), once */
static void learn(EntryList *l, const char *k, const char *v, const char *c) {
    Entry en = { dup_str(k), dup_str(v), dup_str(c) };   /* k, v, c may lie in l itself */
    int i = list_find(l, en.key, en.value);
    if (i >= 0) list_remove(l, i);
    list_add(l, en.key, en.value, en.comment);
    free(en.key); free(en.value); free(en.comment);
    en = l->e[l->n - 1];
    memmove(l->e + 1, l->e, (l->n - 1) * sizeof(Entry));
    l->e[0] = en;
}

static void load_entries(const char *path, EntryList *l) {
    FILE *f = path ? fopen(path, "r") : NULL;
    if (!f) return;
    char line[2048];
    while (fgets(line, sizeof line, f)) {
        if (line[0] == '#' || line[0] == '\n') continue;
        line[strcspn(line, "\r\n")] = 0;
        char *v = strchr(line, ':');
        if (!v) continue;
        *v++ = 0;
        char *c = strchr(v, ':');
        if (c) *c++ = 0;
        list_add(l, line, v, c ? c : "");
    }
    fclose(f);
}

static void save_entries(const char *path, EntryList *l) {
    FILE *f = path && *path ? fopen(path, "w") : NULL;
    if (!f) return;
    for (int i = 0; i < l->n; i++) fprintf(f, "%s:%s:%s\n", l->e[i].key, l->e[i].value, l->e[i].comment);
    fclose(f);
}

/* ---------------------------------------------------------------- engine state */

typedef struct { int code; int taps; u32 jamo; int fixed; } Token;

typedef struct {
    HangulInputContext *hic;
    int korean, method;
    Token tok[MAX_TOKENS];
    int ntok;
    int timer_open, timer_expired;
    /* Chinese */
    char main_path[1024], user_path[1024];
    DictHeader main_header;
    EntryList main_entries, user_entries;   /* user: learned picks, most recent first */
    u32 done[MAX_TEXT];             /* completed spelling syllables (or pinyin letters) */
    int tones[MAX_TEXT];            /* tone after spelling char i, 0 = none */
    int selection;
    char *cands[MAX_CANDIDATES];
    int cand_len[MAX_CANDIDATES];   /* spelling chars each candidate consumes */
    char *cand_spell[MAX_CANDIDATES];
    const Entry *cand_src[MAX_CANDIDATES]; /* the entry a candidate comes from */
    int ncand;
    int predicting;
    int traditional, filter_ext;
    int spell_mode;                 /* Hangul spelling: 0 Korean reading, 1 transcription, 2 both */
} Engine;

static Engine *g_engine;
static u32 g_result[MAX_TEXT];

/* Hanja */
static HanjaTable *g_system_hanja;   /* libhangul's table, loaded once */
static HanjaTable *g_file_hanja;
static char g_hanja_path[1024], g_user_hanja_path[1024];
static EntryList g_user_pairs;       /* learned pairs, most recent first */
static char *g_hanja_list[MAX_CANDIDATES * 4];
static int g_hanja_count;

/* ---------------------------------------------------------------- Korean: jamo and keys */

/* compatibility jamo -> ASCII key of a libhangul keyboard, built by asking libhangul itself */
static u32 g_key_jamo[2][128];

static void build_key_map(int which, const char *keyboard) {
    HangulInputContext *hic = hangul_ic_new(keyboard);
    for (int k = 33; k < 127; k++) {
        hangul_ic_reset(hic);
        g_key_jamo[which][k] = 0;
        if (!isalpha(k) || !hangul_ic_process(hic, k)) continue;
        const ucschar *p = hangul_ic_get_preedit_string(hic);
        for (; p && *p; p++) if (*p != 0x115F && *p != 0x1160) g_key_jamo[which][k] = hangul_jamo_to_cjamo(*p);
    }
    hangul_ic_delete(hic);
}

static int jamo_to_key(int which, u32 jamo) {
    for (int k = 33; k < 127; k++) if (g_key_jamo[which][k] == jamo) return k;
    return 0;
}

/* vowels that 2-set types with two keys */
static const u32 VOWEL_PAIRS[][3] = {
    { 0x3158, 0x3157, 0x314F }, /* ㅘ = ㅗㅏ */ { 0x3159, 0x3157, 0x3150 }, /* ㅙ = ㅗㅐ */
    { 0x315A, 0x3157, 0x3163 }, /* ㅚ = ㅗㅣ */ { 0x315D, 0x315C, 0x3153 }, /* ㅝ = ㅜㅓ */
    { 0x315E, 0x315C, 0x3154 }, /* ㅞ = ㅜㅔ */ { 0x315F, 0x315C, 0x3163 }, /* ㅟ = ㅜㅣ */
    { 0x3162, 0x3161, 0x3163 }, /* ㅢ = ㅡㅣ */ { 0x3150, 0x314F, 0x3163 }, /* ㅐ = ㅏㅣ */
    { 0x3154, 0x3153, 0x3163 }, /* ㅔ = ㅓㅣ */ { 0x3152, 0x3151, 0x3163 }, /* ㅒ = ㅑㅣ */
    { 0x3156, 0x3155, 0x3163 }, /* ㅖ = ㅕㅣ */ { 0x3159, 0x3158, 0x3163 }, /* ㅙ = ㅘㅣ */
    { 0x315E, 0x315D, 0x3163 }, /* ㅞ = ㅝㅣ */
};
#define N_VOWEL_PAIRS (sizeof VOWEL_PAIRS / sizeof VOWEL_PAIRS[0])

static int is_vowel(u32 j) { return j >= 0x314F && j <= 0x3163; }

static u32 combine_vowels(u32 a, u32 b) {
    for (unsigned i = 0; i < N_VOWEL_PAIRS; i++)
        if (VOWEL_PAIRS[i][1] == a && VOWEL_PAIRS[i][2] == b) return VOWEL_PAIRS[i][0];
    return 0;
}

/* appends the 2-set keys of one jamo; 0 when it has none */
static int jamo_keys(u32 j, int *keys, int *n) {
    int k = jamo_to_key(0, j);
    if (k) { keys[(*n)++] = k; return 1; }
    for (int i = 0; i < 7; i++) if (VOWEL_PAIRS[i][0] == j) {
        keys[(*n)++] = jamo_to_key(0, VOWEL_PAIRS[i][1]);
        keys[(*n)++] = jamo_to_key(0, VOWEL_PAIRS[i][2]);
        return 1;
    }
    return 0;
}

/* Key-tap tables: the jamo a key gives on its 1st, 2nd, 3rd tap within the timer. */
typedef struct { u32 key; u32 cycle[3]; } Cycle;

static const Cycle DAN_CYCLES[] = {
    { 0x3131, { 0x3131, 0x3132 } }, { 0x3137, { 0x3137, 0x3138 } }, { 0x3142, { 0x3142, 0x3143 } },
    { 0x3145, { 0x3145, 0x3146 } }, { 0x3148, { 0x3148, 0x3149 } }, { 0x314F, { 0x314F, 0x3151 } },
    { 0x3153, { 0x3153, 0x3155 } }, { 0x3157, { 0x3157, 0x315B } }, { 0x315C, { 0x315C, 0x3160 } },
    { 0x3150, { 0x3150, 0x3152 } }, { 0x3154, { 0x3154, 0x3156 } }, { 0 } };

static const Cycle SKY_CYCLES[] = {
    { 0x3131, { 0x3131, 0x314B, 0x3132 } }, { 0x3163, { 0x3163, 0x3161 } },
    { 0x314F, { 0x314F, 0x3151 } }, { 0x3137, { 0x3137, 0x314C, 0x3138 } },
    { 0x3134, { 0x3134, 0x3139 } }, { 0x3153, { 0x3153, 0x3155 } },
    { 0x3142, { 0x3142, 0x314D, 0x3143 } }, { 0x3145, { 0x3145, 0x314E, 0x3146 } },
    { 0x3157, { 0x3157, 0x315B } }, { 0x3148, { 0x3148, 0x314A, 0x3149 } },
    { 0x3147, { 0x3147, 0x3141 } }, { 0x315C, { 0x315C, 0x3160 } }, { 0 } };

/* Cheonjiin: 'A'..'J' are phone keys 0..9; B, C, D are the vowel strokes ㅣ ㆍ ㅡ */
static const Cycle CHEONJIIN_CYCLES[] = {
    { 'E', { 0x3131, 0x314B, 0x3132 } }, { 'F', { 0x3134, 0x3139 } },
    { 'G', { 0x3137, 0x314C, 0x3138 } }, { 'H', { 0x3142, 0x314D, 0x3143 } },
    { 'I', { 0x3145, 0x314E, 0x3146 } }, { 'J', { 0x3148, 0x314A, 0x3149 } },
    { 'A', { 0x3147, 0x3141 } }, { 0 } };

static const Cycle NARATGUL_CYCLES[] = {
    { 0x314F, { 0x314F, 0x3153 } }, { 0x3157, { 0x3157, 0x315C } }, { 0 } };

#define STROKE_DOT 0x318D

static const struct { const char *strokes; u32 vowel; } CHEONJIIN_VOWELS[] = {
    { "IDIDI", 0x3159 }, { "EDDII", 0x315E }, { "DEID", 0x3158 }, { "EDDI", 0x315D },
    { "IDDI", 0x3152 }, { "DDII", 0x3156 }, { "DEI", 0x315A }, { "EDI", 0x315F },
    { "IDI", 0x3150 }, { "DII", 0x3154 }, { "IDD", 0x3151 }, { "DDI", 0x3155 },
    { "DDE", 0x315B }, { "EDD", 0x3160 }, { "ID", 0x314F }, { "DI", 0x3153 },
    { "DE", 0x3157 }, { "ED", 0x315C }, { "EI", 0x3162 }, { "I", 0x3163 }, { "E", 0x3161 },
};
#define N_CHEONJIIN_VOWELS (sizeof CHEONJIIN_VOWELS / sizeof CHEONJIIN_VOWELS[0])

/* Naratgul: key 97 adds a stroke, key 98 doubles */
static const u32 NARATGUL_STROKE[][2] = {
    { 0x3131, 0x314B }, { 0x3134, 0x3137 }, { 0x3137, 0x314C }, { 0x3141, 0x3142 },
    { 0x3142, 0x314D }, { 0x3145, 0x3148 }, { 0x3148, 0x314A }, { 0x3147, 0x314E },
    { 0x314F, 0x3151 }, { 0x3153, 0x3155 }, { 0x3157, 0x315B }, { 0x315C, 0x3160 }, { 0 } };
static const u32 NARATGUL_DOUBLE[][2] = {
    { 0x3131, 0x3132 }, { 0x3137, 0x3138 }, { 0x3142, 0x3143 }, { 0x3145, 0x3146 },
    { 0x3148, 0x3149 }, { 0x314B, 0x3132 }, { 0x314C, 0x3138 }, { 0x314D, 0x3143 },
    { 0x314A, 0x3149 }, { 0 } };
static const u32 NARATGUL_KEYS[] = { 0x3131, 0x3134, 0x3139, 0x3141, 0x3145, 0x3147,
                                     0x314F, 0x3157, 0x3163, 0x3161, 0 };

static const Cycle *find_cycle(const Cycle *table, u32 key) {
    for (; table && table->key; table++) if (table->key == key) return table;
    return NULL;
}

static const Cycle *method_cycles(int method) {
    switch (method) {
    case 2: return DAN_CYCLES;
    case 3: return CHEONJIIN_CYCLES;
    case 4: return NARATGUL_CYCLES;
    case 5: return SKY_CYCLES;
    }
    return NULL;
}

static u32 cycle_jamo(const Cycle *c, int taps) {
    int n = 0;
    while (n < 3 && c->cycle[n]) n++;
    return c->cycle[taps % n];
}

static u32 lookup_pair(const u32 (*table)[2], u32 j) {
    for (; (*table)[0]; table++) if ((*table)[0] == j) return (*table)[1];
    return 0;
}

static int is_stroke_key(int method, int code) {
    return method == 3 && (code == 'B' || code == 'C' || code == 'D');
}

/* The jamo sequence of the tokens: vowel runs are folded into one vowel where they combine. */
static int tokens_to_jamo(Engine *e, int from, u32 *out) {
    int n = 0;
    char strokes[MAX_TOKENS + 1];
    int ns = 0;
    for (int i = from; i <= e->ntok; i++) {
        int is_stroke = i < e->ntok && is_stroke_key(e->method, e->tok[i].code);
        if (is_stroke) { strokes[ns++] = e->tok[i].code == 'B' ? 'I' : e->tok[i].code == 'C' ? 'D' : 'E'; continue; }
        /* resolve a pending Cheonjiin stroke run, longest pattern first */
        strokes[ns] = 0;
        for (int p = 0; p < ns;) {
            unsigned best = N_CHEONJIIN_VOWELS;
            for (unsigned v = 0; v < N_CHEONJIIN_VOWELS; v++) {
                size_t len = strlen(CHEONJIIN_VOWELS[v].strokes);
                if (!strncmp(strokes + p, CHEONJIIN_VOWELS[v].strokes, len)) { best = v; break; }
            }
            if (best < N_CHEONJIIN_VOWELS) {
                out[n++] = CHEONJIIN_VOWELS[best].vowel;
                p += strlen(CHEONJIIN_VOWELS[best].strokes);
            } else {
                int dots = 0;
                while (strokes[p + dots] == 'D') dots++;
                out[n++] = dots >= 2 ? 0x11A2 : STROKE_DOT; /* ᆢ or ㆍ, shown as typed */
                p += dots >= 2 ? 2 : 1;
            }
        }
        ns = 0;
        if (i < e->ntok) out[n++] = e->tok[i].jamo;
    }
    /* fold vowel pairs (ㅏ+ㅣ = ㅐ ...) */
    int m = 0;
    for (int i = 0; i < n; i++) {
        u32 c = m > 0 && is_vowel(out[m - 1]) && is_vowel(out[i]) ? combine_vowels(out[m - 1], out[i]) : 0;
        if (c) out[m - 1] = c; else out[m++] = out[i];
    }
    return m;
}

/* Replays the word into a fresh input context: committed syllables + preedit. */
static void compose_korean(Engine *e, int from, u32 *out, u32 *preedit_out) {
    HangulInputContext *hic = e->hic;
    hangul_ic_reset(hic);
    out[0] = 0;
    int keys[MAX_TOKENS * 2], nk = 0;
    if (e->method <= 1 || !e->korean) { /* a Chinese spelling is typed on the 2-set keyboard */
        for (int i = from; i < e->ntok; i++) keys[nk++] = e->tok[i].code;
    } else {
        u32 jamo[MAX_TOKENS];
        int nj = tokens_to_jamo(e, from, jamo);
        for (int i = 0; i < nj; i++) if (!jamo_keys(jamo[i], keys, &nk)) keys[nk++] = -(int) jamo[i];
    }
    for (int i = 0; i < nk; i++) {
        if (keys[i] < 0) { /* a stroke with no syllable yet: shown as it is */
            ucs_append(out, hangul_ic_flush(hic));
            ucs_append_char(out, (u32) -keys[i]);
            continue;
        }
        if (!hangul_ic_process(hic, keys[i])) ucs_append(out, hangul_ic_flush(hic));
        ucs_append(out, hangul_ic_get_commit_string(hic));
    }
    const ucschar *pre = hangul_ic_get_preedit_string(hic);
    if (preedit_out) { preedit_out[0] = 0; ucs_append(preedit_out, pre); }
    ucs_append(out, pre);
    hangul_ic_reset(hic);
}

/* Keeps the composing string under Java's 128-char buffer: leading syllables go to the result. */
static void trim_korean(Engine *e) {
    u32 all[MAX_TEXT], pre[MAX_TEXT];
    compose_korean(e, 0, all, pre);
    if (ucs_len(all) <= COMPOSING_LIMIT) return;
    for (int from = e->ntok - 1; from > 0; from--) {
        u32 part[MAX_TEXT], part_pre[MAX_TEXT];
        compose_korean(e, from, part, part_pre);
        if (ucs_len(part) > 0 && !memcmp(part, pre, (ucs_len(pre) + 1) * sizeof(u32))) {
            int keep = ucs_len(part);
            all[ucs_len(all) - keep] = 0;
            ucs_append(g_result, all);
            memmove(e->tok, e->tok + from, (e->ntok - from) * sizeof(Token));
            e->ntok -= from;
            return;
        }
    }
}

/* Korean key: true when taken. */
static int korean_key(Engine *e, int code) {
    if (code == 8) {
        if (e->ntok == 0) return 0;
        e->ntok--;
        e->timer_open = 0;
        return 1;
    }
    if (e->ntok >= MAX_TOKENS - 1) return 0;
    if (e->method <= 1) {
        int which = e->method == 1 ? 1 : 0;
        int key = code;
        if (code >= 0x3131 && code <= 0x318E) key = jamo_to_key(which, (u32) code);
        if (key <= 0 || key >= 127 || !isalpha(key)) {
            /* a compound vowel sent by a key: two keys */
            int keys[4], n = 0;
            if (code >= 0x3131 && jamo_keys((u32) code, keys, &n) && n == 2) {
                e->tok[e->ntok++] = (Token) { keys[0], 0, 0, 0 };
                e->tok[e->ntok++] = (Token) { keys[1], 0, 0, 0 };
                return 1;
            }
            return 0;
        }
        e->tok[e->ntok++] = (Token) { key, 0, 0, 0 };
        return 1;
    }
    /* key-tap methods */
    u32 key = (u32) code;
    if (e->method != 3 && code < 127 && isalpha(code)) key = g_key_jamo[0][code];
    if (e->method == 4 && (code == 97 || code == 98)) {
        if (e->ntok == 0 || is_stroke_key(e->method, e->tok[e->ntok - 1].code)) return 0;
        Token *t = &e->tok[e->ntok - 1];
        u32 j = lookup_pair(code == 97 ? NARATGUL_STROKE : NARATGUL_DOUBLE, t->jamo);
        if (!j) return 0;
        t->jamo = j;
        t->fixed = 1;
        e->timer_open = 0;
        return 1;
    }
    const Cycle *c = find_cycle(method_cycles(e->method), key);
    if (is_stroke_key(e->method, code)) {
        e->tok[e->ntok++] = (Token) { code, 0, 0, 0 };
        e->timer_open = 0;
        return 1;
    }
    if (!c) {
        int plain = 0;
        if (e->method == 4) for (int i = 0; NARATGUL_KEYS[i]; i++) plain |= NARATGUL_KEYS[i] == key;
        else if (e->method == 2) plain = key >= 0x3131 && key <= 0x3163 && jamo_to_key(0, key);
        if (!plain) return 0;
        e->tok[e->ntok++] = (Token) { code, 0, key, 0 };
        e->timer_open = 0;
        return 1;
    }
    Token *last = e->ntok ? &e->tok[e->ntok - 1] : NULL;
    if (last && last->code == code && !last->fixed && e->timer_open && !e->timer_expired) {
        last->taps++;
        last->jamo = cycle_jamo(c, last->taps);
    } else {
        e->tok[e->ntok++] = (Token) { code, 0, cycle_jamo(c, 0), 0 };
    }
    e->timer_open = 1;
    e->timer_expired = 0;
    return 1;
}

/* ---------------------------------------------------------------- Chinese */

static void clear_candidates(Engine *e) {
    for (int i = 0; i < e->ncand; i++) { free(e->cands[i]); free(e->cand_spell[i]); }
    e->ncand = 0;
}

/* the spelling: completed syllables, then the libhangul preedit of the open keys */
static void chinese_spelling(Engine *e, u32 *out) {
    out[0] = 0;
    ucs_append(out, e->done);
    if (e->ntok) {
        u32 tmp[MAX_TEXT], pre[MAX_TEXT];
        compose_korean(e, 0, tmp, pre);
        ucs_append(out, tmp);
    }
}

static int pinyin_dict(Engine *e) { return !strcmp(e->main_header.input, "pinyin"); }

/* tone of pinyin syllable k ("zhong1 guo2"), 0 if unknown */
static int syllable_tone(const char *pinyin, int k) {
    const char *p = pinyin;
    for (int i = 0; i < k && p; i++) { p = strchr(p, ' '); if (p) p++; }
    if (!p) return 0;
    size_t len = strcspn(p, " /");
    return len && isdigit((unsigned char) p[len - 1]) ? p[len - 1] - '0' : 0;
}

static void value_for_output(Engine *e, const Entry *en, char *out, size_t max) {
    const char *slash = strchr(en->comment, '/');
    snprintf(out, max, "%s", e->traditional && slash && slash[1] ? slash + 1 : en->value);
}

/* the Hanja table in use: the Hanja dictionary's own entries, else libhangul's system table */
static HanjaTable *hanja_table(void) {
    if (!g_file_hanja && !g_system_hanja) g_system_hanja = hanja_table_load(NULL);
    return g_file_hanja ? g_file_hanja : g_system_hanja;
}

/* true when each character of the word has the Hangul syllable at its place as a Korean reading */
static int read_as(const char *word, const u32 *spell, int len) {
    u32 chars[MAX_TEXT];
    if (utf8_decode(word, chars, MAX_TEXT) != len) return 0;
    int ok = 1;
    for (int i = 0; i < len && ok; i++) {
        u32 one[2] = { spell[i], 0 }, hz[2] = { chars[i], 0 };
        char syllable[8], hanzi[8];
        utf8_encode(one, syllable, sizeof syllable);
        utf8_encode(hz, hanzi, sizeof hanzi);
        HanjaList *list = hanja_table_match_exact(hanja_table(), syllable);
        ok = 0;
        for (int k = 0; list && k < hanja_list_get_size(list) && !ok; k++) ok = !strcmp(hanja_list_get_nth_value(list, k), hanzi);
        if (list) hanja_list_delete(list);
    }
    return ok;
}

/* the entries spelled by the first len spelling chars: by their key (a pinyin dictionary's, or the
   loanword transcription) and by the Korean reading of their characters, as spell_mode says */
static void add_candidates(Engine *e, EntryList *l, const char *key, const u32 *spell, int len) {
    for (int i = 0; i < l->n && e->ncand < MAX_CANDIDATES; i++) {
        Entry *en = &l->e[i];
        int spelled = (pinyin_dict(e) || e->spell_mode != 0) && !strcmp(en->key, key);
        if (!spelled && !pinyin_dict(e) && e->spell_mode != 1) spelled = read_as(en->value, spell, len);
        if (!spelled) continue;
        /* the j-th tone typed within the key must be the tone of the word's j-th syllable */
        int ok = 1, j = 0;
        for (int k = 0; k < len; k++)
            if (e->tones[k] && syllable_tone(en->comment, j++) != e->tones[k]) ok = 0;
        if (!ok) continue;
        char out[256];
        value_for_output(e, en, out, sizeof out);
        int dup = 0;
        for (int c = 0; c < e->ncand; c++) dup |= !strcmp(e->cands[c], out);
        if (dup) continue;
        e->cands[e->ncand] = strdup(out);
        e->cand_len[e->ncand] = len;
        char sp[256];
        snprintf(sp, sizeof sp, "%s", en->comment);
        sp[strcspn(sp, "/")] = 0;
        e->cand_spell[e->ncand] = strdup(sp);
        e->cand_src[e->ncand] = en;
        e->ncand++;
    }
}

static void find_chinese_candidates(Engine *e) {
    clear_candidates(e);
    u32 spell[MAX_TEXT];
    chinese_spelling(e, spell);
    int slen = ucs_len(spell);
    /* longest key first; within a key, the learned picks before the dictionary */
    for (int len = slen; len > 0 && e->ncand < MAX_CANDIDATES; len--) {
        u32 prefix[MAX_TEXT];
        memcpy(prefix, spell, len * sizeof(u32));
        prefix[len] = 0;
        char key[MAX_TEXT * 4];
        utf8_encode(prefix, key, sizeof key);
        add_candidates(e, &e->user_entries, key, spell, len);
        add_candidates(e, &e->main_entries, key, spell, len);
    }
}

/* next words: the rest of the longer dictionary words that begin with the committed word */
static void find_predictions(Engine *e, const char *word) {
    clear_candidates(e);
    size_t wl = strlen(word);
    for (int i = 0; i < e->main_entries.n && e->ncand < MAX_CANDIDATES && wl; i++) {
        char out[256];
        value_for_output(e, &e->main_entries.e[i], out, sizeof out);
        if (strlen(out) <= wl || strncmp(out, word, wl)) continue;
        int dup = 0;
        for (int c = 0; c < e->ncand; c++) dup |= !strcmp(e->cands[c], out + wl);
        if (dup) continue;
        e->cands[e->ncand] = strdup(out + wl);
        e->cand_len[e->ncand] = 0;
        e->cand_spell[e->ncand] = strdup("");
        e->cand_src[e->ncand] = NULL;
        e->ncand++;
    }
    e->predicting = e->ncand > 0;
}

static void chinese_reset(Engine *e) {
    e->ntok = 0;
    e->done[0] = 0;
    memset(e->tones, 0, sizeof e->tones);
    e->selection = -1;
    e->predicting = 0;
    clear_candidates(e);
}

/* removes the first n spelling chars (a picked candidate's key) */
static void chinese_consume(Engine *e, int n) {
    u32 spell[MAX_TEXT];
    chinese_spelling(e, spell);
    int slen = ucs_len(spell);
    if (n > slen) n = slen;
    int dlen = ucs_len(e->done);
    if (n >= dlen) {
        /* the open syllable went too: keep what is left of it as completed text */
        u32 rest[MAX_TEXT];
        memcpy(rest, spell + n, (slen - n + 1) * sizeof(u32));
        e->ntok = 0;
        e->done[0] = 0;
        ucs_append(e->done, rest);
    } else {
        memmove(e->done, e->done + n, (dlen - n + 1) * sizeof(u32));
    }
    memmove(e->tones, e->tones + n, (MAX_TEXT - n) * sizeof(int));
    memset(e->tones + MAX_TEXT - n, 0, n * sizeof(int));
}

static int chinese_key(Engine *e, int code) {
    u32 spell[MAX_TEXT];
    chinese_spelling(e, spell);
    int slen = ucs_len(spell);
    if (code == 49 && e->selection >= 0) {
        int i = e->selection;
        e->selection = -1;
        if (i >= e->ncand) return 0;
        u32 word[MAX_TEXT];
        utf8_decode(e->cands[i], word, MAX_TEXT);
        ucs_append(g_result, word);
        if (e->predicting) { clear_candidates(e); e->predicting = 0; return 1; }
        const Entry *src = e->cand_src[i];
        learn(&e->user_entries, src->key, src->value, src->comment);
        chinese_consume(e, e->cand_len[i]);
        find_chinese_candidates(e);
        return 1;
    }
    e->selection = -1;
    if (code == 8) {
        if (slen == 0) return 0;
        if (e->tones[slen - 1]) e->tones[slen - 1] = 0;
        else if (e->ntok) e->ntok--;
        else e->done[ucs_len(e->done) - 1] = 0;
        find_chinese_candidates(e);
        return 1;
    }
    if (code >= 0x88 && code <= 0x8B) { /* tone keys */
        if (slen == 0) return 0;
        e->tones[slen - 1] = code - 0x88 + 1;
        if (e->ntok) { u32 tmp[MAX_TEXT]; compose_korean(e, 0, tmp, NULL); ucs_append(e->done, tmp); e->ntok = 0; }
        find_chinese_candidates(e);
        return 1;
    }
    if (code == 39 || code == 21 || code == 23) { /* separator, previous/next spelling */
        if (slen == 0) return 0;
        if (code == 39 && e->ntok) { u32 tmp[MAX_TEXT]; compose_korean(e, 0, tmp, NULL); ucs_append(e->done, tmp); e->ntok = 0; }
        return 1;
    }
    if (slen >= COMPOSING_LIMIT) return 0;
    if (pinyin_dict(e)) {
        if (code > 127 || !isalpha(code)) return 0;
        ucs_append_char(e->done, (u32) tolower(code));
    } else {
        int key = code;
        if (code >= 0x3131 && code <= 0x3163) key = jamo_to_key(0, (u32) code);
        if (key <= 0 || key >= 127 || !isalpha(key)) {
            int keys[4], n = 0;
            if (code < 0x3131 || !jamo_keys((u32) code, keys, &n)) return 0;
            e->tok[e->ntok++] = (Token) { keys[0], 0, 0, 0 };
            key = keys[1];
        }
        e->tok[e->ntok++] = (Token) { key, 0, 0, 0 };
        /* completed syllables move to done, so the open keys stay few */
        u32 all[MAX_TEXT], pre[MAX_TEXT];
        compose_korean(e, 0, all, pre);
        int committed = ucs_len(all) - ucs_len(pre);
        if (committed > 0) {
            all[committed] = 0;
            ucs_append(e->done, all);
            for (int from = e->ntok - 1; from >= 0; from--) {
                u32 part[MAX_TEXT], part_pre[MAX_TEXT];
                compose_korean(e, from, part, part_pre);
                if (!ucs_len(part) || ucs_len(part) != ucs_len(part_pre)) continue;
                int ok = 1;
                for (int k = 0; part_pre[k]; k++) ok &= part_pre[k] == pre[k];
                if (ok) {
                    memmove(e->tok, e->tok + from, (e->ntok - from) * sizeof(Token));
                    e->ntok -= from;
                    break;
                }
            }
        }
    }
    e->predicting = 0;
    find_chinese_candidates(e);
    return 1;
}

static int chinese_dict(Engine *e) { return !strcmp(e->main_header.locale, "zho"); }

/* A Chinese dictionary keeps its learned picks in its own user file (a Korean one has none here:
   its user file holds the Hanja engine's pairs). The dictionary in use saves them before it goes. */
static void load_main_dict(Engine *e, const char *main, const char *user) {
    if (chinese_dict(e)) save_entries(e->user_path, &e->user_entries);
    snprintf(e->main_path, sizeof e->main_path, "%s", main ? main : "");
    snprintf(e->user_path, sizeof e->user_path, "%s", user ? user : "");
    list_clear(&e->main_entries);
    list_clear(&e->user_entries);
    read_header(e->main_path, &e->main_header);
    if (chinese_dict(e)) {
        load_entries(e->main_path, &e->main_entries);
        load_entries(e->user_path, &e->user_entries);
    }
    chinese_reset(e);
}

/* ---------------------------------------------------------------- Hanja */

static int is_ext_hanja(const char *value) {
    u32 cps[MAX_TEXT];
    int n = utf8_decode(value, cps, MAX_TEXT);
    for (int i = 0; i < n; i++) {
        u32 c = cps[i];
        if (!((c >= 0x4E00 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF))) return 1;
    }
    return 0;
}

static void clear_hanja_list(void) {
    for (int i = 0; i < g_hanja_count; i++) free(g_hanja_list[i]);
    g_hanja_count = 0;
}

static void add_hanja(const char *v) {
    if (g_hanja_count >= (int) (sizeof g_hanja_list / sizeof g_hanja_list[0])) return;
    if (g_engine && g_engine->filter_ext && is_ext_hanja(v)) return;
    for (int i = 0; i < g_hanja_count; i++) if (!strcmp(g_hanja_list[i], v)) return;
    g_hanja_list[g_hanja_count++] = strdup(v);
}

/* ---------------------------------------------------------------- emoji */

static const char *EMOJI[6][20] = {
    { "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🙂", "😉", "😊", "😍", "😘", "😎", "🤔", "😢", "😭", "😡", "😱", "😴", "🤗" },
    { "👍", "👎", "👏", "🙌", "👋", "✌", "👌", "🙏", "💪", "👆", "👇", "👈", "👉", "✋", "👊", "🤞" },
    { "🐶", "🐱", "🐭", "🐰", "🦊", "🐻", "🐼", "🐯", "🦁", "🐮", "🐷", "🐸", "🌸", "🌹", "🌳", "🌞" },
    { "🍎", "🍊", "🍋", "🍌", "🍉", "🍇", "🍓", "🍒", "🍑", "🍚", "🍜", "🍣", "🍕", "🍔", "☕", "🍺" },
    { "⚽", "🏀", "🏈", "⚾", "🎾", "🏐", "🎮", "🎵", "🎁", "🎉", "🚗", "🚌", "✈", "🚀", "🏠", "⛰" },
    { "❤", "💔", "💯", "⭐", "🔥", "💡", "📱", "💻", "📷", "📚", "✏", "📌", "🔑", "⏰", "✔", "❌" },
};

static int emoji_count(int what) {
    if (what < 0 || what > 5) what = 0;
    int n = 0;
    while (n < 20 && EMOJI[what][n]) n++;
    return n;
}

/* ---------------------------------------------------------------- JNI */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_elsavan_android_hangul_HanInput_##name

static void ensure_maps(void) {
    static int built;
    if (!built) { build_key_map(0, "2"); build_key_map(1, "2y"); built = 1; }
}

static Engine *engine(void) {
    ensure_maps();
    if (!g_engine) {
        g_engine = calloc(1, sizeof(Engine));
        g_engine->hic = hangul_ic_new("2");
        g_engine->korean = 1;
        g_engine->filter_ext = 1;
        g_engine->spell_mode = 2;
        g_engine->selection = -1;
    }
    return g_engine;
}

JNI(jlong, nativeCreateHanInput)(JNIEnv *env, jobject obj, jstring dict, jstring usr, jstring freq) {
    Engine *e = engine();
    char *d = get_utf8(env, dict), *u = get_utf8(env, usr);
    load_main_dict(e, d, u);
    free(d); free(u);
    return (jlong) (intptr_t) e;
}

JNI(jint, nativeDestroyHanInput)(JNIEnv *env, jobject obj, jlong h) {
    if (g_engine) {
        clear_candidates(g_engine);
        list_clear(&g_engine->main_entries);
        list_clear(&g_engine->user_entries);
        hangul_ic_delete(g_engine->hic);
        free(g_engine);
        g_engine = NULL;
    }
    return 0;
}

JNI(jlong, nativeReplaceDictionary)(JNIEnv *env, jobject obj, jlong h, jstring main, jstring usr, jstring freq) {
    Engine *e = engine();
    char *m = get_utf8(env, main), *u = get_utf8(env, usr);
    load_main_dict(e, m, u);
    free(m); free(u);
    return (jlong) (intptr_t) e;
}

/* the Hanja engine's learned pairs, and the learned picks of the Chinese dictionary in use */
static void save_user_dicts(void) {
    if (g_user_hanja_path[0]) save_entries(g_user_hanja_path, &g_user_pairs);
    if (g_engine && chinese_dict(g_engine)) save_entries(g_engine->user_path, &g_engine->user_entries);
}

/* reads the list anew when it is the one kept in this user file */
static void reload_entries(EntryList *l, const char *listPath, const char *user) {
    if (user && !strcmp(user, listPath)) { list_clear(l); load_entries(user, l); }
}

JNI(void, nativeExportUserDict)(JNIEnv *env, jobject obj, jlong h, jstring user, jstring exportPath, jlong gap) {
    char *u = get_utf8(env, user), *x = get_utf8(env, exportPath);
    EntryList l = { 0 };
    save_user_dicts();
    load_entries(u, &l);
    save_entries(x, &l);
    list_clear(&l);
    free(l.e); free(u); free(x);
}

/* The imported file (the server's merged copy) becomes the user dictionary. */
JNI(void, nativeImportUserDict)(JNIEnv *env, jobject obj, jlong h, jstring user, jstring importPath) {
    char *u = get_utf8(env, user), *x = get_utf8(env, importPath);
    EntryList in = { 0 };
    load_entries(x, &in);
    save_entries(u, &in);
    reload_entries(&g_user_pairs, g_user_hanja_path, u);
    if (chinese_dict(engine())) reload_entries(&engine()->user_entries, engine()->user_path, u);
    list_clear(&in);
    free(in.e); free(u); free(x);
}

JNI(void, nativeSetHangulInputMode)(JNIEnv *env, jobject obj, jboolean korean, jint method) {
    Engine *e = engine();
    e->korean = korean;
    if (method >= 0 && method <= 5) e->method = method;
    hangul_ic_select_keyboard(e->hic, korean && e->method == 1 ? "2y" : "2");
    e->ntok = 0;
    e->timer_open = 0;
    chinese_reset(e);
    g_result[0] = 0;
}

JNI(void, nativeSetSwitchHanjaType)(JNIEnv *env, jobject obj, jboolean traditional) { engine()->traditional = traditional; }
JNI(void, nativeSetHangulSpellOfPinyin)(JNIEnv *env, jobject obj, jint mode) { engine()->spell_mode = mode; }
JNI(void, nativeSetAllowAllJamo)(JNIEnv *env, jobject obj, jboolean allow) { }
JNI(void, nativeSetAllowExtHanja)(JNIEnv *env, jobject obj, jboolean allow) { }
JNI(void, nativeSetMethod)(JNIEnv *env, jobject obj, jlong h, jint method, jboolean modern) { }

JNI(jint, nativeGetToneCount)(JNIEnv *env, jobject obj, jlong h) {
    return chinese_dict(engine()) ? 4 : 0;
}

JNI(jint, nativeGetToneChar)(JNIEnv *env, jobject obj, jlong h, jint pos) {
    static const int TONES[] = { 0x02C9, 0x02CA, 0x02C7, 0x02CB };
    return pos >= 0 && pos < 4 ? TONES[pos] : 0;
}

JNI(jboolean, nativeCompo)(JNIEnv *env, jobject obj, jlong h, jint key) {
    Engine *e = engine();
    g_result[0] = 0;
    int taken = e->korean ? korean_key(e, key) : chinese_key(e, key);
    if (taken && e->korean) trim_korean(e);
    return taken ? JNI_TRUE : JNI_FALSE;
}

JNI(jstring, nativeGetSpellString)(JNIEnv *env, jobject obj, jlong h) {
    Engine *e = engine();
    return new_jstring_utf8(env, !e->korean && e->ncand && !e->predicting ? e->cand_spell[0] : "");
}

JNI(jstring, nativeGetComposingString)(JNIEnv *env, jobject obj, jlong h, jboolean completion) {
    Engine *e = engine();
    u32 out[MAX_TEXT];
    if (e->korean) {
        compose_korean(e, 0, out, NULL);
    } else {
        u32 spell[MAX_TEXT];
        chinese_spelling(e, spell);
        out[0] = 0;
        for (int i = 0; spell[i]; i++) {
            ucs_append_char(out, spell[i]);
            if (e->tones[i] && !completion) ucs_append_char(out, (u32) Java_com_elsavan_android_hangul_HanInput_nativeGetToneChar(env, obj, h, e->tones[i] - 1));
        }
    }
    return new_jstring(env, out);
}

JNI(jstring, nativeGetResString)(JNIEnv *env, jobject obj) { return new_jstring(env, g_result); }

JNI(void, nativeClear)(JNIEnv *env, jobject obj, jlong h) {
    Engine *e = engine();
    e->ntok = 0;
    e->timer_open = 0;
    g_result[0] = 0;
    chinese_reset(e);
}

JNI(void, nativeSaveUserDict)(JNIEnv *env, jobject obj, jlong h) { save_user_dicts(); }

JNI(jint, nativeGetCandidateCount)(JNIEnv *env, jobject obj, jlong h) {
    Engine *e = engine();
    return e->korean ? 0 : e->ncand;
}

JNI(jstring, nativeGetCandidate)(JNIEnv *env, jobject obj, jlong h, jint pos) {
    Engine *e = engine();
    return pos >= 0 && pos < e->ncand ? new_jstring_utf8(env, e->cands[pos]) : NULL;
}

JNI(jint, nativeSetPredictionCandidate)(JNIEnv *env, jobject obj, jlong h, jstring word) {
    Engine *e = engine();
    if (e->korean) return 0;
    char *w = get_utf8(env, word);
    chinese_reset(e);
    find_predictions(e, w ? w : "");
    free(w);
    return e->ncand;
}

JNI(jint, nativeGetDictLocale)(JNIEnv *env, jobject obj, jstring path) {
    char *p = get_utf8(env, path);
    DictHeader h;
    int ok = read_header(p, &h);
    free(p);
    return ok ? pack_locale(h.locale) : 0;
}

JNI(jboolean, nativeIsTimerNecessary)(JNIEnv *env, jobject obj) {
    Engine *e = engine();
    return e->korean && e->method >= 2 && e->timer_open && !e->timer_expired;
}

JNI(void, nativeNotifyTimerExpire)(JNIEnv *env, jobject obj) { engine()->timer_expired = 1; }
JNI(jint, nativeTimerExpired)(JNIEnv *env, jobject obj) { return engine()->timer_expired; }

JNI(jboolean, nativeIsSupportUserDict)(JNIEnv *env, jobject obj, jstring path) {
    char *p = get_utf8(env, path);
    DictHeader h;
    int ok = read_header(p, &h);
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, nativeIsSupportDict)(JNIEnv *env, jobject obj, jstring path, jstring zone) {
    char *p = get_utf8(env, path), *z = get_utf8(env, zone);
    DictHeader h;
    int ok = read_header(p, &h) && z && !strcmp(h.author, z);
    free(p); free(z);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, nativeIsSupportHanChnInput)(JNIEnv *env, jobject obj) {
    Engine *e = engine();
    return chinese_dict(e) && !strcmp(e->main_header.input, "hangul");
}

JNI(jstring, nativeGetDictName)(JNIEnv *env, jobject obj, jstring path, jboolean title) {
    char *p = get_utf8(env, path);
    DictHeader h;
    read_header(p, &h);
    const char *name = title && h.title[0] ? h.title : h.name;
    if (!name[0] && p) name = strrchr(p, '/') ? strrchr(p, '/') + 1 : p;
    jstring r = new_jstring_utf8(env, name);
    free(p);
    return r;
}

JNI(jstring, nativeGetDictGUID)(JNIEnv *env, jobject obj, jstring path) {
    char *p = get_utf8(env, path);
    DictHeader h;
    int ok = read_header(p, &h) && h.guid[0];
    free(p);
    return ok ? new_jstring_utf8(env, h.guid) : NULL;
}

JNI(jint, nativeGetDictVersion)(JNIEnv *env, jobject obj, jstring path) {
    char *p = get_utf8(env, path);
    DictHeader h;
    int ok = read_header(p, &h);
    free(p);
    return ok ? h.version : 0;
}

JNI(jint, nativeCollectHanjaListByHangul)(JNIEnv *env, jobject obj, jstring hangul) {
    char *key = get_utf8(env, hangul);
    clear_hanja_list();
    if (!key || !*key) { free(key); return 0; }
    /* learned pairs first, longest key first */
    for (int len = utf8_chars(key); len > 0; len--)
        for (int i = 0; i < g_user_pairs.n; i++)
            if (utf8_chars(g_user_pairs.e[i].key) == len && !strncmp(key, g_user_pairs.e[i].key, strlen(g_user_pairs.e[i].key)))
                add_hanja(g_user_pairs.e[i].value);
    HanjaTable *table = hanja_table();
    HanjaList *list = table ? hanja_table_match_prefix(table, key) : NULL;
    for (int i = 0; list && i < hanja_list_get_size(list); i++) add_hanja(hanja_list_get_nth_value(list, i));
    if (list) hanja_list_delete(list);
    free(key);
    return g_hanja_count;
}

JNI(jstring, nativeGetHanjaByIndex)(JNIEnv *env, jobject obj, jint index) {
    return index >= 0 && index < g_hanja_count ? new_jstring_utf8(env, g_hanja_list[index]) : NULL;
}

JNI(void, nativeInitHanjaEngine)(JNIEnv *env, jobject obj, jstring dic, jstring udic) {
    char *d = get_utf8(env, dic), *u = get_utf8(env, udic);
    if (!d || strcmp(d, g_hanja_path)) {
        if (g_file_hanja) hanja_table_delete(g_file_hanja);
        g_file_hanja = NULL;
        /* a dictionary file with entries of its own; a header-only one defers to the system table */
        EntryList probe = { 0 };
        load_entries(d, &probe);
        if (probe.n) g_file_hanja = hanja_table_load(d);
        list_clear(&probe);
        free(probe.e);
        snprintf(g_hanja_path, sizeof g_hanja_path, "%s", d ? d : "");
    }
    hanja_table();
    if (!u || strcmp(u, g_user_hanja_path)) {
        list_clear(&g_user_pairs);
        load_entries(u, &g_user_pairs);
        snprintf(g_user_hanja_path, sizeof g_user_hanja_path, "%s", u ? u : "");
    }
    free(d); free(u);
}

JNI(void, nativeCloseHanjaEngine)(JNIEnv *env, jobject obj) {
    if (g_user_hanja_path[0]) save_entries(g_user_hanja_path, &g_user_pairs);
    if (g_file_hanja) hanja_table_delete(g_file_hanja);
    g_file_hanja = NULL;
    g_hanja_path[0] = 0;
    clear_hanja_list();
}

JNI(jboolean, nativeRegisterUserDic)(JNIEnv *env, jobject obj, jstring hangul, jstring hanja) {
    char *k = get_utf8(env, hangul), *v = get_utf8(env, hanja);
    int ok = k && v && *k && *v;
    if (ok) learn(&g_user_pairs, k, v, "");
    free(k); free(v);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(void, nativeSetFilterOutExtensionHanja)(JNIEnv *env, jobject obj, jlong h, jboolean filterOut) {
    engine()->filter_ext = filterOut;
}

JNI(jintArray, nativeGetExtraInfo)(JNIEnv *env, jobject obj, jlong h) {
    Engine *e = engine();
    if (e->korean || !e->ncand || e->predicting) return NULL;
    jint info[5] = { 0, 0, 0, 0, e->cand_len[0] };
    jintArray r = (*env)->NewIntArray(env, 5);
    (*env)->SetIntArrayRegion(env, r, 0, 5, info);
    return r;
}

JNI(void, nativeSetSelection)(JNIEnv *env, jobject obj, jlong h, jint start, jint end) {
    engine()->selection = start;
}

JNI(jstring, nativeGetEmoji)(JNIEnv *env, jobject obj, jint what, jint index, jint skin) {
    if (what < 0 || what > 5) what = 0;
    if (index < 0 || index >= emoji_count(what)) return NULL;
    u32 e[MAX_TEXT];
    utf8_decode(EMOJI[what][index], e, MAX_TEXT);
    /* skin tones U+1F3FB..U+1F3FF on the people tab */
    if (what == 1 && skin >= 1 && skin <= 5) ucs_append_char(e, 0x1F3FB + skin - 1);
    return new_jstring(env, e);
}

JNI(jint, nativeGetEmojiCount)(JNIEnv *env, jobject obj, jint what, jint skin) { return emoji_count(what); }

JNI(void, nativeSetLastSyncTime)(JNIEnv *env, jobject obj, jlong h, jlong time) { }
