/*
 * Rewrites display text into a form meant to be read aloud in Korean, and does so only when the
 * speech language is exactly "ko". normalize runs a fixed pipeline over one string: numeric dates,
 * weekday tags, percent signs and spaced ampersands become spoken forms, and then each run of
 * ASCII letters goes to englishWordToKorean. That method tries the LOANWORDS table first, then
 * letter-by-letter spelling through LETTER_NAMES for short all-caps words, then phoneticFallback,
 * which rewrites common English spellings and builds Hangul syllables arithmetically. The static
 * block fills both tables once, and the code only reads them afterwards.
 */
package com.lorvitia.studio;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class KoreanSpeechNormalizer {
    /**
     * Keys are lowercase whole words, and the lookup uses the lowercased match, so "Pro", "PRO"
     * and "pro" all hit the same entry. A table hit also wins over acronym spelling. Inflected
     * forms need their own keys, as with sale and sales.
     */
    private static final Map<String, String> LOANWORDS = new HashMap<>();
    /**
     * Covers lowercase a to z only; englishWordToKorean skips or passes through any character
     * missing here.
     */
    private static final Map<Character, String> LETTER_NAMES = new HashMap<>();

    static {
        LOANWORDS.put("costco", "\ucf54\uc2a4\ud2b8\ucf54");
        LOANWORDS.put("dyson", "\ub2e4\uc774\uc2a8");
        LOANWORDS.put("vacuum", "\ubc30\ud060");
        LOANWORDS.put("micro", "\ub9c8\uc774\ud06c\ub85c");
        LOANWORDS.put("microwave", "\ub9c8\uc774\ud06c\ub85c\uc6e8\uc774\ube0c");
        LOANWORDS.put("mooas", "\ubb34\uc544\uc2a4");
        LOANWORDS.put("kirkland", "\ucee4\ud074\ub79c\ub4dc");
        LOANWORDS.put("sale", "\uc138\uc77c");
        LOANWORDS.put("sales", "\uc138\uc77c\uc988");
        LOANWORDS.put("new", "\ub274");
        LOANWORDS.put("arrival", "\uc5b4\ub77c\uc774\ubc8c");
        LOANWORDS.put("arrivals", "\uc5b4\ub77c\uc774\ubc8c\uc2a4");
        LOANWORDS.put("hair", "\ud5e4\uc5b4");
        LOANWORDS.put("dryer", "\ub4dc\ub77c\uc774\uc5b4");
        LOANWORDS.put("strawberry", "\uc2a4\ud2b8\ub85c\ubca0\ub9ac");
        LOANWORDS.put("strawberries", "\uc2a4\ud2b8\ub85c\ubca0\ub9ac");
        LOANWORDS.put("youtube", "\uc720\ud29c\ube0c");
        LOANWORDS.put("shorts", "\uc1fc\uce20");
        LOANWORDS.put("short", "\uc1fc\ud2b8");
        LOANWORDS.put("iphone", "\uc544\uc774\ud3f0");
        LOANWORDS.put("ipad", "\uc544\uc774\ud328\ub4dc");
        LOANWORDS.put("apple", "\uc560\ud50c");
        LOANWORDS.put("samsung", "\uc0bc\uc131");
        LOANWORDS.put("galaxy", "\uac24\ub7ed\uc2dc");

        LOANWORDS.put("review", "\ub9ac\ubdf0");
        LOANWORDS.put("best", "\ubca0\uc2a4\ud2b8");
        LOANWORDS.put("top", "\ud0d1");
        LOANWORDS.put("hot", "\ud56b");
        LOANWORDS.put("deal", "\ub51c");
        LOANWORDS.put("deals", "\ub51c");
        LOANWORDS.put("price", "\ud504\ub77c\uc774\uc2a4");
        LOANWORDS.put("pro", "\ud504\ub85c");
        LOANWORDS.put("max", "\ub9e5\uc2a4");
        LOANWORDS.put("mini", "\ubbf8\ub2c8");
        LOANWORDS.put("ultra", "\uc6b8\ud2b8\ub77c");
        LOANWORDS.put("plus", "\ud50c\ub7ec\uc2a4");
        LOANWORDS.put("air", "\uc5d0\uc5b4");
        LOANWORDS.put("lite", "\ub77c\uc774\ud2b8");
        LOANWORDS.put("light", "\ub77c\uc774\ud2b8");
        LOANWORDS.put("smart", "\uc2a4\ub9c8\ud2b8");
        LOANWORDS.put("home", "\ud648");
        LOANWORDS.put("kitchen", "\ud0a4\uce5c");
        LOANWORDS.put("clean", "\ud074\ub9b0");
        LOANWORDS.put("cleaner", "\ud074\ub9ac\ub108");
        LOANWORDS.put("filter", "\ud544\ud130");
        LOANWORDS.put("battery", "\ubc30\ud130\ub9ac");
        LOANWORDS.put("wireless", "\uc640\uc774\uc5b4\ub9ac\uc2a4");
        LOANWORDS.put("bluetooth", "\ube14\ub8e8\ud22c\uc2a4");
        LOANWORDS.put("speaker", "\uc2a4\ud53c\ucee4");
        LOANWORDS.put("camera", "\uce74\uba54\ub77c");
        LOANWORDS.put("watch", "\uc6cc\uce58");

        LOANWORDS.put("vlog", "\ube0c\uc774\ub85c\uadf8");
        LOANWORDS.put("live", "\ub77c\uc774\ube0c");
        LOANWORDS.put("video", "\ube44\ub514\uc624");
        LOANWORDS.put("clip", "\ud074\ub9bd");
        LOANWORDS.put("music", "\ubba4\uc9c1");
        LOANWORDS.put("song", "\uc1a1");
        LOANWORDS.put("dance", "\ub304\uc2a4");
        LOANWORDS.put("game", "\uac8c\uc784");
        LOANWORDS.put("travel", "\ud2b8\ub798\ube14");
        LOANWORDS.put("hotel", "\ud638\ud154");
        LOANWORDS.put("camping", "\ucea0\ud551");

        LOANWORDS.put("cafe", "\uce74\ud398");
        LOANWORDS.put("coffee", "\ucee4\ud53c");
        LOANWORDS.put("cream", "\ud06c\ub9bc");
        LOANWORDS.put("cheese", "\uce58\uc988");
        LOANWORDS.put("chicken", "\uce58\ud0a8");
        LOANWORDS.put("pizza", "\ud53c\uc790");
        LOANWORDS.put("pasta", "\ud30c\uc2a4\ud0c0");
        LOANWORDS.put("steak", "\uc2a4\ud14c\uc774\ud06c");
        LOANWORDS.put("cake", "\ucf00\uc774\ud06c");
        LOANWORDS.put("bread", "\ube0c\ub808\ub4dc");

        LOANWORDS.put("vitamin", "\ube44\ud0c0\ubbfc");
        LOANWORDS.put("collagen", "\ucf5c\ub77c\uac90");
        LOANWORDS.put("serum", "\uc138\ub7fc");
        LOANWORDS.put("shampoo", "\uc0f4\ud478");
        LOANWORDS.put("lotion", "\ub85c\uc158");

        LOANWORDS.put("set", "\uc138\ud2b8");
        LOANWORDS.put("pack", "\ud329");
        LOANWORDS.put("box", "\ubc15\uc2a4");
        LOANWORDS.put("item", "\uc544\uc774\ud15c");
        LOANWORDS.put("items", "\uc544\uc774\ud15c");
        LOANWORDS.put("brand", "\ube0c\ub79c\ub4dc");
        LOANWORDS.put("store", "\uc2a4\ud1a0\uc5b4");
        LOANWORDS.put("mart", "\ub9c8\ud2b8");
        LOANWORDS.put("online", "\uc628\ub77c\uc778");
        LOANWORDS.put("free", "\ud504\ub9ac");

        LOANWORDS.put("special", "\uc2a4\ud398\uc15c");
        LOANWORDS.put("limited", "\ub9ac\ubbf8\ud2f0\ub4dc");
        LOANWORDS.put("edition", "\uc5d0\ub514\uc158");
        LOANWORDS.put("event", "\uc774\ubca4\ud2b8");
        LOANWORDS.put("coupon", "\ucfe0\ud3f0");
        LOANWORDS.put("point", "\ud3ec\uc778\ud2b8");
        LOANWORDS.put("card", "\uce74\ub4dc");
        LOANWORDS.put("size", "\uc0ac\uc774\uc988");
        LOANWORDS.put("super", "\uc288\ud37c");
        LOANWORDS.put("mega", "\uba54\uac00");

        LOANWORDS.put("gold", "\uace8\ub4dc");
        LOANWORDS.put("silver", "\uc2e4\ubc84");
        LOANWORDS.put("black", "\ube14\ub799");
        LOANWORDS.put("white", "\ud654\uc774\ud2b8");
        LOANWORDS.put("red", "\ub808\ub4dc");
        LOANWORDS.put("blue", "\ube14\ub8e8");
        LOANWORDS.put("green", "\uadf8\ub9b0");
        LOANWORDS.put("pink", "\ud551\ud06c");

        LOANWORDS.put("tips", "\ud301\uc2a4");
        LOANWORDS.put("tip", "\ud301");
        LOANWORDS.put("life", "\ub77c\uc774\ud504");
        LOANWORDS.put("hack", "\ud575");
        LOANWORDS.put("hacks", "\ud575\uc2a4");
        LOANWORDS.put("food", "\ud478\ub4dc");
        LOANWORDS.put("style", "\uc2a4\ud0c0\uc77c");
        LOANWORDS.put("design", "\ub514\uc790\uc778");
        LOANWORDS.put("insta", "\uc778\uc2a4\ud0c0");
        LOANWORDS.put("instagram", "\uc778\uc2a4\ud0c0\uadf8\ub7a8");
        LOANWORDS.put("tiktok", "\ud2f1\ud1a1");

        LOANWORDS.put("naver", "\ub124\uc774\ubc84");
        LOANWORDS.put("kakao", "\uce74\uce74\uc624");
        LOANWORDS.put("coupang", "\ucfe0\ud321");
        LOANWORDS.put("amazon", "\uc544\ub9c8\uc874");
        LOANWORDS.put("google", "\uad6c\uae00");

        LOANWORDS.put("and", "\uc564");
        LOANWORDS.put("the", "\ub354");
        LOANWORDS.put("of", "\uc624\ube0c");
        LOANWORDS.put("in", "\uc778");
        LOANWORDS.put("on", "\uc628");
        LOANWORDS.put("for", "\ud3ec");
        LOANWORDS.put("with", "\uc704\ub4dc");
        LOANWORDS.put("by", "\ubc14\uc774");
        LOANWORDS.put("to", "\ud22c");

        LETTER_NAMES.put('a', "\uc5d0\uc774");
        LETTER_NAMES.put('b', "\ube44");
        LETTER_NAMES.put('c', "\uc528");
        LETTER_NAMES.put('d', "\ub514");
        LETTER_NAMES.put('e', "\uc774");
        LETTER_NAMES.put('f', "\uc5d0\ud504");
        LETTER_NAMES.put('g', "\uc9c0");
        LETTER_NAMES.put('h', "\uc5d0\uc774\uce58");
        LETTER_NAMES.put('i', "\uc544\uc774");
        LETTER_NAMES.put('j', "\uc81c\uc774");
        LETTER_NAMES.put('k', "\ucf00\uc774");
        LETTER_NAMES.put('l', "\uc5d8");
        LETTER_NAMES.put('m', "\uc5e0");
        LETTER_NAMES.put('n', "\uc5d4");
        LETTER_NAMES.put('o', "\uc624");
        LETTER_NAMES.put('p', "\ud53c");
        LETTER_NAMES.put('q', "\ud050");
        LETTER_NAMES.put('r', "\uc54c");
        LETTER_NAMES.put('s', "\uc5d0\uc2a4");
        LETTER_NAMES.put('t', "\ud2f0");
        LETTER_NAMES.put('u', "\uc720");
        LETTER_NAMES.put('v', "\ube0c\uc774");
        LETTER_NAMES.put('w', "\ub354\ube14\uc720");
        LETTER_NAMES.put('x', "\uc5d1\uc2a4");
        LETTER_NAMES.put('y', "\uc640\uc774");
        LETTER_NAMES.put('z', "\uc9c0");
    }

    /**
     * Not instantiable; every entry point is static.
     */
    private KoreanSpeechNormalizer() {}

    static String normalize(String source, String speechLanguage) {
        // Null becomes an empty string. For a null or non-"ko" language the trimmed input is
        // returned as is, with none of the rewrites below.
        String text = source == null ? "" : source.trim();
        if (text.isEmpty() || !"ko".equals(speechLanguage)) return text;

        // Matches year-first dates with /, . or - separators and a 19xx or 20xx year. The
        // lookarounds reject a digit or dot on either side, so a dotted run such as 1.2024.3.5 is
        // not matched. Example: 2024.03.05 gives groups 2024, 03 and 05; parseInt drops the zeros,
        // and the output is 2024, 3 and 5, each followed by its unit word.
        Matcher isoDate = Pattern.compile("(?<![0-9.])((?:19|20)\\d{2})[/.\\-](\\d{1,2})[/.\\-](\\d{1,2})(?![0-9.])").matcher(text);
        StringBuffer withDates = new StringBuffer();
        while (isoDate.find()) {
            int month = Integer.parseInt(isoDate.group(2));
            int day = Integer.parseInt(isoDate.group(3));
            // This is a plain range check with no per-month limit: 2024-2-31 is converted, while
            // 2024-13-01 is copied back literally through quoteReplacement.
            if (month < 1 || month > 12 || day < 1 || day > 31) {
                isoDate.appendReplacement(withDates, Matcher.quoteReplacement(isoDate.group(0)));
                continue;
            }
            isoDate.appendReplacement(withDates, isoDate.group(1) + "년 " + month + "월 " + day + "일");
        }
        isoDate.appendTail(withDates);

        // Runs after the year-first pass, so full dates are already rewritten. The lookarounds
        // reject a neighbouring digit or slash, which leaves paths and triples like 1/2/3 alone.
        // 12/25 becomes month 12, day 25; 3/45 fails the day range and stays.
        Matcher shortDate = Pattern.compile("(?<![0-9/])(\\d{1,2})/(\\d{1,2})(?![0-9/])").matcher(withDates.toString());
        StringBuffer withShortDates = new StringBuffer();
        while (shortDate.find()) {
            int month = Integer.parseInt(shortDate.group(1));
            int day = Integer.parseInt(shortDate.group(2));
            if (month < 1 || month > 12 || day < 1 || day > 31) {
                shortDate.appendReplacement(withShortDates, Matcher.quoteReplacement(shortDate.group(0)));
                continue;
            }
            shortDate.appendReplacement(withShortDates, month + "월 " + day + "일");
        }
        shortDate.appendTail(withShortDates);
        // Weekday tags in parentheses, either the English three-letter form or the single Korean
        // character, in any case and with any inner spacing, become padded full weekday words.
        // This must run before the letter pass, or "(Mon)" would be transliterated as an English
        // word. The padding spaces are collapsed at the end.
        text = withShortDates.toString()
                .replaceAll("(?i)\\(\\s*mon\\s*\\)|\\(\\s*월\\s*\\)", " 월요일 ")
                .replaceAll("(?i)\\(\\s*tue\\s*\\)|\\(\\s*화\\s*\\)", " 화요일 ")
                .replaceAll("(?i)\\(\\s*wed\\s*\\)|\\(\\s*수\\s*\\)", " 수요일 ")
                .replaceAll("(?i)\\(\\s*thu\\s*\\)|\\(\\s*목\\s*\\)", " 목요일 ")
                .replaceAll("(?i)\\(\\s*fri\\s*\\)|\\(\\s*금\\s*\\)", " 금요일 ")
                .replaceAll("(?i)\\(\\s*sat\\s*\\)|\\(\\s*토\\s*\\)", " 토요일 ")
                .replaceAll("(?i)\\(\\s*sun\\s*\\)|\\(\\s*일\\s*\\)", " 일요일 ");
        // A percent sign is spoken only right after a digit: "50 %" and "50%" both become 50
        // followed by the word, while a lone "%" stays.
        text = text.replaceAll("(\\d)\\s*%", "$1퍼센트");
        // Only an ampersand with a space on each side is read out; "A&B" keeps its symbol.
        text = text.replace(" & ", " 앤 ");

        // Each maximal run of ASCII letters counts as one word, so "iPhone15" yields "iPhone" and
        // the digits stay as digits. quoteReplacement keeps any $ or backslash in the mapped
        // output literal.
        Matcher matcher = Pattern.compile("[A-Za-z]+").matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(englishWordToKorean(matcher.group(0))));
        }
        matcher.appendTail(out);
        // Collapses every whitespace run, including tabs, newlines and the weekday padding, to one
        // space.
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    static String englishWordToKorean(String word) {
        // Null or empty input yields an empty string.
        if (word == null || word.isEmpty()) return "";
        String lower = word.toLowerCase(Locale.ROOT);
        // The table lookup comes first, so an all-caps word that is in the table, such as TOP, is
        // never spelled out.
        String mapped = LOANWORDS.get(lower);
        if (mapped != null) return mapped;
        // The word is spelled letter by letter when it is all caps and either at most three
        // letters long, or exactly four letters with none of a, e, i, o, u. So USB and TV are
        // spelled, while DATA is not and goes to the fallback. Mixed case such as Tv fails the
        // uppercase test. Here y does not count as a vowel, unlike in isAsciiVowel.
        if (word.length() <= 4 && word.equals(word.toUpperCase(Locale.ROOT)) && (word.length() <= 3 || !lower.matches(".*[aeiou].*"))) {
            StringBuilder spoken = new StringBuilder();
            for (int i = 0; i < lower.length(); i++) {
                String letter = LETTER_NAMES.get(lower.charAt(i));
                if (letter != null) spoken.append(letter);
            }
            return spoken.toString();
        }
        // Reached by a lone lowercase letter, since a lone capital was already spelled above. A
        // character outside a to z comes back unchanged.
        if (lower.length() == 1) {
            String letter = LETTER_NAMES.get(lower.charAt(0));
            return letter == null ? word : letter;
        }
        return phoneticFallback(lower);
    }

    /**
     * Works in two stages. First, ordered regex rewrites turn common English endings and letter
     * groups straight into Hangul; then the loop turns the remaining ASCII letters into
     * consonant-vowel syllables. The anchored suffix rules run first, so "station" loses its final
     * "tion" before anything else touches it. Because "ing$" runs before "ng", only a non-final ng
     * gets the general rule.
     */
    private static String phoneticFallback(String lower) {
        String value = lower
                .replaceAll("tion$", "션")
                .replaceAll("sion$", "전")
                .replaceAll("ment$", "먼트")
                .replaceAll("ness$", "니스")
                .replaceAll("ing$", "잉")
                .replaceAll("er$", "어")
                .replaceAll("or$", "어")
                .replaceAll("le$", "을")
                .replaceAll("ck", "크")
                .replaceAll("sh", "시")
                .replaceAll("ch", "치")
                .replaceAll("th", "스")
                .replaceAll("ph", "프")
                .replaceAll("qu", "쿠")
                .replaceAll("ng", "응")
                .replaceAll("ee|ea", "이")
                .replaceAll("oo", "우")
                .replaceAll("ai|ay", "에이")
                .replaceAll("ou|ow", "아우")
                .replaceAll("oi|oy", "오이")
                .replaceAll("au|aw", "오")
                .replaceAll("ie", "이")
                .replaceAll("igh", "아이");
        // Characters already turned into Hangul above are copied through untouched by the first
        // branch.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < 'a' || ch > 'z') {
                out.append(ch);
                continue;
            }
            int cho = consonantToCho(ch);
            if (cho >= 0) {
                // A doubled consonant counts once: in "ll" the second l is skipped before the
                // vowel check.
                if (i + 1 < value.length() && value.charAt(i + 1) == ch) i++;
                // A consonant followed by a vowel (y included) forms one syllable and consumes
                // both letters. Otherwise the consonant stands alone with vowel index 18, or 20
                // after j. Example: "bot" gives b+o as one syllable, then t alone.
                if (i + 1 < value.length() && isAsciiVowel(value.charAt(i + 1))) {
                    out.append(composeHangul(cho, vowelToJung(value.charAt(i + 1)), 0));
                    i++;
                } else {
                    out.append(composeHangul(cho, ch == 'j' ? 20 : 18, 0));
                }
                continue;
            }
            // A vowel not taken by a consonant gets lead index 11. A final e is silent when
            // something was already written, so in "rue" r+u becomes one syllable and the e is
            // dropped.
            if (isAsciiVowel(ch) && !(ch == 'e' && i == value.length() - 1 && out.length() > 0)) {
                out.append(composeHangul(11, vowelToJung(ch), 0));
            }
        }
        // Falls back to the lowercase input when nothing was produced.
        return out.length() > 0 ? out.toString() : lower;
    }

    /**
     * Uses the Unicode precomposed-syllable arithmetic 0xAC00 + (cho * 21 + jung) * 28 + jong,
     * since 588 = 21 * 28. Callers always pass jong 0, so no syllable built here has a final
     * consonant. Example: cho 7 and jung 8 give 44032 + 4116 + 224 = 48372, which is 0xBCF4.
     */
    private static char composeHangul(int cho, int jung, int jong) {
        return (char) (0xac00 + cho * 588 + jung * 28 + jong);
    }

    /**
     * Letters with similar sounds share one lead index: b and v; c, k, q and x; f and p; l and r;
     * s and z. A return of -1 marks a vowel or any non-letter, which the caller treats as not a
     * consonant.
     */
    private static int consonantToCho(char ch) {
        switch (ch) {
            case 'b': case 'v': return 7;
            case 'c': case 'k': case 'q': case 'x': return 15;
            case 'd': return 3;
            case 'f': case 'p': return 17;
            case 'g': return 0;
            case 'h': return 18;
            case 'j': return 12;
            case 'l': case 'r': return 5;
            case 'm': return 6;
            case 'n': return 2;
            case 's': case 'z': return 9;
            case 't': return 16;
            case 'w': return 11;
            default: return -1;
        }
    }

    /**
     * Counts y as a vowel, so "my" forms a single syllable in phoneticFallback.
     */
    private static boolean isAsciiVowel(char ch) {
        return ch == 'a' || ch == 'e' || ch == 'i' || ch == 'o' || ch == 'u' || ch == 'y';
    }

    /**
     * i and y share index 20. The default 18 matches the filler vowel used for a bare consonant.
     */
    private static int vowelToJung(char ch) {
        switch (ch) {
            case 'a': return 0;
            case 'e': return 5;
            case 'i': case 'y': return 20;
            case 'o': return 8;
            case 'u': return 13;
            default: return 18;
        }
    }
}
