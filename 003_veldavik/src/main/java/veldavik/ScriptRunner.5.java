package veldavik;

import java.awt.Desktop;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the keyboard through a Robot shared by every instance, and forwards script events to an
 * optional listener in runner.
 */
public class ScriptRunner implements ScriptRunnerInterface, ManualResponseInterface {

    /**
     * Static and null at first, so it is shared by all instances and must be assigned before any
     * typing method runs.
     */
    private static Robot robot = null;

    /**
     * May be null, in which case every forwarded event below is dropped without notice.
     */
    private ScriptRunnerInterface runner;

    /**
     * In control mode the digits 0 to 7 press or release one modifier without its pair, so a
     * script can hold it across later characters. Even digits press and odd digits release: 0/1
     * Alt, 2/3 Shift, 4/5 Control, 6/7 AltGr. For example '4', then a plain 'c', then '5' sends
     * Control+C. A character with no case in either table types nothing, and any exception is
     * caught, so that character is skipped.
     */
    private void type(char character, boolean control) {
        try {
            if (control) {
                switch (character) {
                    case '1': robot.keyRelease(KeyEvent.VK_ALT); break;
                    case '3': robot.keyRelease(KeyEvent.VK_SHIFT); break;
                    case '5': robot.keyRelease(KeyEvent.VK_CONTROL); break;
                    case '7': robot.keyRelease(KeyEvent.VK_ALT_GRAPH); break;
                    case '0': robot.keyPress(KeyEvent.VK_ALT); break;
                    case '2': robot.keyPress(KeyEvent.VK_SHIFT); break;
                    case '4': robot.keyPress(KeyEvent.VK_CONTROL); break;
                    case '6': robot.keyPress(KeyEvent.VK_ALT_GRAPH); break;
                    // Control-mode letters and the digits 8 and 9 are single special keys
                    // (Backspace, F1 to F12, navigation keys, Delete, Escape), each pressed and
                    // released at once. Uppercase A to J map to numpad 0 to 9.
                    case 'a': robot.keyPress(KeyEvent.VK_BACK_SPACE); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_BACK_SPACE); break;
                    case 'b': robot.keyPress(KeyEvent.VK_F1); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F1); break;
                    case 'c': robot.keyPress(KeyEvent.VK_F2); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F2); break;
                    case 'd': robot.keyPress(KeyEvent.VK_F3); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F3); break;
                    case 'e': robot.keyPress(KeyEvent.VK_F4); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F4); break;
                    case 'f': robot.keyPress(KeyEvent.VK_F5); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F5); break;
                    case 'g': robot.keyPress(KeyEvent.VK_F6); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F6); break;
                    case 'h': robot.keyPress(KeyEvent.VK_F7); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F7); break;
                    case 'i': robot.keyPress(KeyEvent.VK_F8); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F8); break;
                    case 'j': robot.keyPress(KeyEvent.VK_F9); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F9); break;
                    case 'k': robot.keyPress(KeyEvent.VK_F10); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F10); break;
                    case 'l': robot.keyPress(KeyEvent.VK_F11); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F11); break;
                    case 'm': robot.keyPress(KeyEvent.VK_F12); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F12); break;
                    case 'n': robot.keyPress(KeyEvent.VK_PAGE_UP); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_PAGE_UP); break;
                    case 'o': robot.keyPress(KeyEvent.VK_PAGE_DOWN); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_PAGE_DOWN); break;
                    case 'p': robot.keyPress(KeyEvent.VK_HOME); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_HOME); break;
                    case 'q': robot.keyPress(KeyEvent.VK_END); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_END); break;
                    case 'r': robot.keyPress(KeyEvent.VK_INSERT); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_INSERT); break;
                    case 's': robot.keyPress(KeyEvent.VK_PRINTSCREEN); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_PRINTSCREEN); break;
                    case 't': robot.keyPress(KeyEvent.VK_UP); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_UP); break;
                    case 'u': robot.keyPress(KeyEvent.VK_DOWN); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_DOWN); break;
                    case 'v': robot.keyPress(KeyEvent.VK_LEFT); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_LEFT); break;
                    case 'w': robot.keyPress(KeyEvent.VK_RIGHT); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_RIGHT); break;
                    case '8': robot.keyPress(KeyEvent.VK_DELETE); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_DELETE); break;
                    case '9': robot.keyPress(KeyEvent.VK_ESCAPE); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_ESCAPE); break;
                    case 'A': robot.keyPress(KeyEvent.VK_NUMPAD0); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD0); break;
                    case 'B': robot.keyPress(KeyEvent.VK_NUMPAD1); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD1); break;
                    case 'C': robot.keyPress(KeyEvent.VK_NUMPAD2); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD2); break;
                    case 'D': robot.keyPress(KeyEvent.VK_NUMPAD3); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD3); break;
                    case 'E': robot.keyPress(KeyEvent.VK_NUMPAD4); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD4); break;
                    case 'F': robot.keyPress(KeyEvent.VK_NUMPAD5); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD5); break;
                    case 'G': robot.keyPress(KeyEvent.VK_NUMPAD6); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD6); break;
                    case 'H': robot.keyPress(KeyEvent.VK_NUMPAD7); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD7); break;
                    case 'I': robot.keyPress(KeyEvent.VK_NUMPAD8); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD8); break;
                    case 'J': robot.keyPress(KeyEvent.VK_NUMPAD9); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD9); break;
                }
            } else {
                switch (character) {
                    case 'a': doType(KeyEvent.VK_A); break;
                    case 'b': doType(KeyEvent.VK_B); break;
                    case 'c': doType(KeyEvent.VK_C); break;
                    case 'd': doType(KeyEvent.VK_D); break;
                    case 'e': doType(KeyEvent.VK_E); break;
                    case 'f': doType(KeyEvent.VK_F); break;
                    case 'g': doType(KeyEvent.VK_G); break;
                    case 'h': doType(KeyEvent.VK_H); break;
                    case 'i': doType(KeyEvent.VK_I); break;
                    case 'j': doType(KeyEvent.VK_J); break;
                    case 'k': doType(KeyEvent.VK_K); break;
                    case 'l': doType(KeyEvent.VK_L); break;
                    case 'm': doType(KeyEvent.VK_M); break;
                    case 'n': doType(KeyEvent.VK_N); break;
                    case 'o': doType(KeyEvent.VK_O); break;
                    case 'p': doType(KeyEvent.VK_P); break;
                    case 'q': doType(KeyEvent.VK_Q); break;
                    case 'r': doType(KeyEvent.VK_R); break;
                    case 's': doType(KeyEvent.VK_S); break;
                    case 't': doType(KeyEvent.VK_T); break;
                    case 'u': doType(KeyEvent.VK_U); break;
                    case 'v': doType(KeyEvent.VK_V); break;
                    case 'w': doType(KeyEvent.VK_W); break;
                    case 'x': doType(KeyEvent.VK_X); break;
                    case 'y': doType(KeyEvent.VK_Y); break;
                    case 'z': doType(KeyEvent.VK_Z); break;
                    // Uppercase letters go through the varargs overload, so Shift is held while
                    // the letter goes down and up.
                    case 'A': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_A); break;
                    case 'B': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_B); break;
                    case 'C': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_C); break;
                    case 'D': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_D); break;
                    case 'E': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_E); break;
                    case 'F': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_F); break;
                    case 'G': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_G); break;
                    case 'H': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_H); break;
                    case 'I': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_I); break;
                    case 'J': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_J); break;
                    case 'K': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_K); break;
                    case 'L': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_L); break;
                    case 'M': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_M); break;
                    case 'N': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_N); break;
                    case 'O': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_O); break;
                    case 'P': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_P); break;
                    case 'Q': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Q); break;
                    case 'R': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_R); break;
                    case 'S': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_S); break;
                    case 'T': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_T); break;
                    case 'U': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_U); break;
                    case 'V': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_V); break;
                    case 'W': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_W); break;
                    case 'X': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_X); break;
                    case 'Y': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Y); break;
                    case 'Z': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Z); break;
                    case '`': doType(KeyEvent.VK_BACK_QUOTE); break;
                    case '0': doType(KeyEvent.VK_0); break;
                    case '1': doType(KeyEvent.VK_1); break;
                    case '2': doType(KeyEvent.VK_2); break;
                    case '3': doType(KeyEvent.VK_3); break;
                    case '4': doType(KeyEvent.VK_4); break;
                    case '5': doType(KeyEvent.VK_5); break;
                    case '6': doType(KeyEvent.VK_6); break;
                    case '7': doType(KeyEvent.VK_7); break;
                    case '8': doType(KeyEvent.VK_8); break;
                    case '9': doType(KeyEvent.VK_9); break;
                    case '-': doType(KeyEvent.VK_MINUS); break;
                    case '=': doType(KeyEvent.VK_EQUALS); break;
                    case '~': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_BACK_QUOTE); break;
                    case '!': doType(KeyEvent.VK_EXCLAMATION_MARK); break;
                    // Alt + numpad 6, 4 (character code 64)
                    case '@': doType(new int[]{KeyEvent.VK_ALT, KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD4}); break;
                    case '#': doType(KeyEvent.VK_NUMBER_SIGN); break;
                    case '$': doType(KeyEvent.VK_DOLLAR); break;
                    case '%': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_5); break;
                    case '^': doType(KeyEvent.VK_CIRCUMFLEX); break;
                    case '&': doType(KeyEvent.VK_AMPERSAND); break;
                    case '*': doType(KeyEvent.VK_ASTERISK); break;
                    case '(': doType(KeyEvent.VK_LEFT_PARENTHESIS); break;
                    case ')': doType(KeyEvent.VK_RIGHT_PARENTHESIS); break;
                    case '_': doType(KeyEvent.VK_UNDERSCORE); break;
                    case '+': doType(KeyEvent.VK_PLUS); break;
                    case '\t': doType(KeyEvent.VK_TAB); break;
                    case '\n': doType(KeyEvent.VK_ENTER); break;
                    case '[': doType(KeyEvent.VK_OPEN_BRACKET); break;
                    case ']': doType(KeyEvent.VK_CLOSE_BRACKET); break;
                    case '\\': doType(KeyEvent.VK_BACK_SLASH); break;
                    case '{': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_OPEN_BRACKET); break;
                    case '}': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_CLOSE_BRACKET); break;
                    case '|': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_BACK_SLASH); break;
                    case ';': doType(KeyEvent.VK_SEMICOLON); break;
                    case ':': doType(KeyEvent.VK_COLON); break;
                    case '\'': doType(KeyEvent.VK_QUOTE); break;
                    case '"': doType(KeyEvent.VK_QUOTEDBL); break;
                    case ',': doType(KeyEvent.VK_COMMA); break;
                    case '<': doType(KeyEvent.VK_LESS); break;
                    case '.': doType(KeyEvent.VK_PERIOD); break;
                    case '>': doType(KeyEvent.VK_GREATER); break;
                    case '/': doType(KeyEvent.VK_SLASH); break;
                    case '?': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_SLASH); break;
                    case ' ': doType(KeyEvent.VK_SPACE); break;
                    // All three keys are held together: the dead key is pressed first and released
                    // last, with Shift and the letter nested inside it.
                    case 'Ä': doType(new int[]{KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_SHIFT, KeyEvent.VK_A}); break;
                    case 'ä': doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_A); break;
                    case 'Ö': doType(new int[]{KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_SHIFT, KeyEvent.VK_O}); break;
                    case 'ö': doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_O); break;
                    case 'Ü': doType(new int[]{KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_SHIFT, KeyEvent.VK_U}); break;
                    case 'ü': doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_U); break;
                    // Alt + numpad code 143
                    case 'Å':
                        // These keys nest as well: Alt, numpad 1, 4 and 3 all go down in order and
                        // come up in reverse.
                        doType(KeyEvent.VK_ALT, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD3);
                        break;
                    // Alt + numpad code 134
                    case 'å':
                        doType(KeyEvent.VK_ALT, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4);
                        break;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Covers only lowercase letters, digits, space and a few signs, and never adds Shift. Returns
     * true when a key was sent. Any other character, or a thrown exception, gives false so the
     * caller can choose another route.
     */
    private boolean type(char character) {
        try {
            switch (character) {
                case 'a': doType(KeyEvent.VK_A); return true;
                case 'b': doType(KeyEvent.VK_B); return true;
                case 'c': doType(KeyEvent.VK_C); return true;
                case 'd': doType(KeyEvent.VK_D); return true;
                case 'e': doType(KeyEvent.VK_E); return true;
                case 'f': doType(KeyEvent.VK_F); return true;
                case 'g': doType(KeyEvent.VK_G); return true;
                case 'h': doType(KeyEvent.VK_H); return true;
                case 'i': doType(KeyEvent.VK_I); return true;
                case 'j': doType(KeyEvent.VK_J); return true;
                case 'k': doType(KeyEvent.VK_K); return true;
                case 'l': doType(KeyEvent.VK_L); return true;
                case 'm': doType(KeyEvent.VK_M); return true;
                case 'n': doType(KeyEvent.VK_N); return true;
                case 'o': doType(KeyEvent.VK_O); return true;
                case 'p': doType(KeyEvent.VK_P); return true;
                case 'q': doType(KeyEvent.VK_Q); return true;
                case 'r': doType(KeyEvent.VK_R); return true;
                case 's': doType(KeyEvent.VK_S); return true;
                case 't': doType(KeyEvent.VK_T); return true;
                case 'u': doType(KeyEvent.VK_U); return true;
                case 'v': doType(KeyEvent.VK_V); return true;
                case 'w': doType(KeyEvent.VK_W); return true;
                case 'x': doType(KeyEvent.VK_X); return true;
                case 'y': doType(KeyEvent.VK_Y); return true;
                case 'z': doType(KeyEvent.VK_Z); return true;
                case '0': doType(KeyEvent.VK_0); return true;
                case '1': doType(KeyEvent.VK_1); return true;
                case '2': doType(KeyEvent.VK_2); return true;
                case '3': doType(KeyEvent.VK_3); return true;
                case '4': doType(KeyEvent.VK_4); return true;
                case '5': doType(KeyEvent.VK_5); return true;
                case '6': doType(KeyEvent.VK_6); return true;
                case '7': doType(KeyEvent.VK_7); return true;
                case '8': doType(KeyEvent.VK_8); return true;
                case '9': doType(KeyEvent.VK_9); return true;
                case '+': doType(KeyEvent.VK_PLUS); return true;
                case '-': doType(KeyEvent.VK_MINUS); return true;
                case ',': doType(KeyEvent.VK_COMMA); return true;
                case '<': doType(KeyEvent.VK_LESS); return true;
                case '.': doType(KeyEvent.VK_PERIOD); return true;
                case '>': doType(KeyEvent.VK_GREATER); return true;
                case ' ': doType(KeyEvent.VK_SPACE); return true;
            }
        } catch (Exception ex){
        }
        return false;
    }

    /**
     * A single int argument resolves to doType(int) below, because an exact primitive match is
     * chosen over varargs. Two or more codes, or an int array, come here.
     */
    private void doType(int... keyCodes) {
        doType(keyCodes, 0, keyCodes.length);
    }

    private void doType(int keyCode) {
        robot.keyPress(keyCode);
        writeDelayIfNeeded();
        robot.keyRelease(keyCode);
    }

    /**
     * Presses keys in array order and releases them in reverse, so earlier codes act as modifiers
     * for later ones. For {SHIFT, A} the order is: press SHIFT, delay, press A, delay, release A,
     * delay, release SHIFT. The empty call returns false, so no extra delay is added after the
     * innermost key.
     */
    private boolean doType(int[] keyCodes, int offset, int length) {
        if (length == 0) {
            return false;
        }

        robot.keyPress(keyCodes[offset]);
        writeDelayIfNeeded();
        if (doType(keyCodes, offset + 1, length - 1)) {
            writeDelayIfNeeded();
        }
        robot.keyRelease(keyCodes[offset]);
        return true;
    }

    /**
     * Accepts an optional leading sign followed by digits, after trimming. An empty or blank
     * string, or a lone "+" or "-", also returns true because the loop has nothing to reject.
     * Character.isDigit also accepts non-ASCII Unicode digits.
     */
    private static boolean isIntString(String text) {
        String trimmed = text.trim();
        for (int i=0; i<trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (i == 0) {
                if (!Character.isDigit(c) && (c != '-')  && (c != '+')) {
                    return false;
                }
            } else {
                if (!Character.isDigit(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Like isIntString, but the sign is required: "+5" and "-12" pass and "5" fails. An empty
     * string and a lone sign still return true.
     */
    private static boolean isRelativeIntString(String text) {
        String trimmed = text.trim();
        for (int i=0; i<trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (i == 0) {
                if ((c != '-') && (c != '+')) {
                    return false;
                }
            } else {
                if (!Character.isDigit(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    //implementation for ScriptRunnerInterface


    @Override
    public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean success) {
        if (runner != null) {
            runner.stepExecutionStatus(scriptFilename, message, lineNo, success);
        }
    }

    @Override
    public void executionLogMessage(String scriptFilename, String message, int lineNo) {
        if (runner != null) {
            runner.executionLogMessage(scriptFilename, message, lineNo);
        }
    }

    @Override
    public void errorLogMessage(String scriptFilename, String message, int lineNo) {
        if (runner != null) {
            runner.errorLogMessage(scriptFilename, message, lineNo);
        }
    }

    @Override
    public void scriptStarted(String scriptFilename) {
        if (runner != null) {
            runner.scriptStarted(scriptFilename);
        }
    }

    @Override
    public void scriptCompleted(String scriptFilename) {
        if (runner != null) {
            runner.scriptCompleted(scriptFilename);
        }
    }

    @Override
    public void scriptFailed(String scriptFilename) {
        if (runner != null) {
            runner.scriptFailed(scriptFilename);
        }
    }

    @Override
    public void scriptStopped(String scriptFilename) {
        if (runner != null) {
            runner.scriptStopped(scriptFilename);
        }
    }

    /**
     * Replaces the first match, then scans the whole result again, so text produced by a
     * replacement can match too. For example "a---b" with "--" to "-" gives "a--b" and then "a-b".
     * A match that leaves the text the same object ends the loop. At most 1000 passes are made,
     * which bounds a replacement that contains find. An empty find matches at index 0 on every
     * pass and runs to that cap.
     */
    private static String replaceAllStrings(String text, String find, String replace) {
        String tempText = text;
        for (int i=0; i<1000; i++) {
            String replacedText = replaceString(tempText, find, replace);
            // Identity comparison works here because replaceString returns the same String object
            // when find is absent.
            if (replacedText == tempText) {
                return replacedText;
            } else {
                tempText = replacedText;
            }
        }
        return tempText;
    }

    private static String replaceString(String text, String find, String replace) {
        int fromPos = text.indexOf(find);
        if (fromPos != -1) {
            int len = find.length();
            // toPos is inclusive: "hello" with find "ell" gives fromPos 1 and toPos 3.
            int toPos = fromPos + len - 1;
            return replaceString(text, replace, fromPos, toPos);
        }
        return text;
    }

    /**
     * Replaces the characters from fromPos through toPos inclusive. With "hello", 1, 3 and "X" the
     * result is "hXo". When toPos is the last index, secondPart stays empty.
     */
    private static String replaceString(String text, String replaceWith, int fromPos, int toPos) {
        String firstPart = text.substring(0, fromPos);
        String secondPart = "";
        if (text.length() > toPos + 1) {
            secondPart = text.substring(toPos + 1);
        }
        return firstPart + replaceWith + secondPart;
    }

    private boolean start(String directory, String command) {
        try {
            // The whole command string is the program name. ProcessBuilder does not split it on
            // spaces, so arguments inside it are not passed separately.
            ProcessBuilder pb = new ProcessBuilder(command);
            // A null or blank directory leaves the child in this process's working directory.
            if (directory != null && (!"".equals(directory.trim()))) {
                pb.directory(new File(directory));
            }
            // The process is not waited for; true means only that it was launched.
            pb.start();
            return true;
        } catch(Exception ex) {

        }
        return false;
    }

    /**
     * Only IOException is caught here; other exceptions thrown by Desktop reach the caller.
     * startWeb, by contrast, turns any exception, including a malformed URI, into false.
     */
    private boolean startFile(String path) {
        try {
            Desktop.getDesktop().open(new File(path));
            return true;
        } catch (IOException ex) {
        }
        return false;
    }

    private boolean startWeb(String pageUrl) {
        try {
            Desktop.getDesktop().browse(new URI(pageUrl));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static List<String> splitString(String text, char separator, char protectCharStart, char protectCharEnd, boolean emptyItems, boolean includesProtection) {
        return splitString(text, separator, protectCharStart, protectCharEnd, emptyItems, includesProtection, protectCharStart, protectCharEnd);
    }


    private static List<String> splitString(String text, char separator, char protectCharStart, char protectCharEnd, boolean emptyItems, boolean includesProtection, boolean escapeCharacters) {
        return splitString(text, separator, protectCharStart, protectCharEnd, emptyItems, includesProtection, protectCharStart, protectCharEnd, escapeCharacters);
    }

    /**
     * With the shorter overloads the child characters equal the protect characters. Because the
     * protect branches are tested first, childProtect never rises in that case, which turns child
     * protection off.
     */
    private static List<String> splitString(String text, char separator, char protectCharStart, char protectCharEnd, boolean emptyItems, boolean includesProtection, char childProtectCharStart, char childProtectCharEnd) {
        return splitString(text, separator, protectCharStart, protectCharEnd, emptyItems, includesProtection, childProtectCharStart, childProtectCharEnd, false);
    }

    /**
     * Splits on separator only when both protect depths are zero. Protect characters nest by
     * count, unless start and end are the same character, which then toggles like a quote. Inside
     * child protection, protect characters are ordinary text and are always kept. Child characters
     * are kept in the output; protect characters are kept only when includesProtection is set. For
     * example a,"b,c",,d split on ',' with '"' as both protect characters gives [a, b,c, d], or
     * [a, b,c, , d] when emptyItems is true. Unclosed protection keeps the rest of the text as one
     * item.
     */
    private static List<String> splitString(String text, char separator, char protectCharStart, char protectCharEnd, boolean emptyItems, boolean includesProtection, char childProtectCharStart, char childProtectCharEnd, boolean escapeCharacters) {
        List<String> result = new ArrayList<String>();
        StringBuffer currText = new StringBuffer();
        int protect = 0;
        int childProtect = 0;
        boolean escaped = false;
        for (int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            // An escaped separator or protect character is added as plain text, before any other
            // test, so it neither splits nor changes depth. Any other escaped character keeps its
            // backslash. A backslash at the very end of the text is dropped.
            if (escapeCharacters) {
                if (escaped) {
                    if ((c != separator) && (c != protectCharStart) && (c != protectCharEnd)) {
                        currText.append('\\');
                    }
                    currText.append(c);
                    escaped = false;
                    continue;
                } else  if (c == '\\') {
                    escaped = true;
                    continue;
                }
            }

            if (protect == 0 && childProtect == 0 && (c == separator)) {
                // An item made only of protect characters that were not kept counts as empty here,
                // so it is dropped unless emptyItems is set.
                if (currText.length() == 0) {
                    if (emptyItems) {
                        result.add(currText.toString());
                        currText = new StringBuffer();
                    }
                } else {
                    result.add(currText.toString());
                    currText = new StringBuffer();
                }
            } else if ((protectCharStart == protectCharEnd) && (c == protectCharStart) && childProtect == 0) {
                if (protect == 0) {
                    protect = 1;
                } else {
                    protect = 0;
                }
                if (includesProtection) {
                    currText.append(c);
                }
            } else if ((c == protectCharStart) && childProtect == 0) {
                protect ++;
                if (includesProtection) {
                    currText.append(c);
                }
            } else if ((c == protectCharEnd) && childProtect == 0) {
                // An end character with no matching start is ignored, so the depth never drops
                // below zero.
                if (protect > 0) {
                    protect --;
                }
                if (includesProtection) {
                    currText.append(c);
                }
            } else if (c == childProtectCharStart) {
                childProtect ++;
                currText.append(c);
            } else if (c == childProtectCharEnd) {
                if (childProtect > 0) {
                    childProtect --;
                }
                currText.append(c);
            } else {
                currText.append(c);
            }
        }
        // The text after the last separator is added by the same empty-item rule, so a trailing
        // separator adds an empty item only when emptyItems is set.
        if (currText.length() == 0) {
            if (emptyItems) {
                result.add(currText.toString());
            }
        } else {
            result.add(currText.toString());
        }
        return result;
    }
}
