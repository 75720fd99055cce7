package veldavik;

import java.awt.Color;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class ScriptRunner implements ScriptRunnerInterface, ManualResponseInterface {

    private static Robot robot = null;
    private int sensitivity = 95;
    private boolean isOSX = false;

    /**
     * Scores how many sampled pixels at offset (x, y) in capture exactly match the RGB of the
     * template pixels. The result is a percentage times 100, so 9850 means 98.50%. It returns 0 as
     * soon as the error budget runs out.
     */
    private long verifyPixelsFast(int x, int y, List<Derivative> derivatives, BufferedImage capture) {
        // Each Derivative adds two samples here, one for its from pixel and one for its to pixel.
        long noDiffs = 0;
        long noCorrectDiffs = 0;
        int remainingErrors = 1;

        // faster method of comparing pixels, it does not compensate for changes in brightness
        int increaseErrorsEvery = 100000;
        int increaseErrorsNotEvery = 100000;
        // Error budget: one mismatch is allowed at the start, and one more every
        // increaseErrorsEvery samples. At sensitivity 95 that is 100 / 5 = 20, with no remainder,
        // so one more is allowed every 20 samples. At sensitivity 70 it is 100 / 30 = 3 with
        // remainder 10, so multiples of 10 (100 / 10) are skipped. At 100 no error is ever added,
        // so the first mismatch fails.
        if (sensitivity < 100) {
            increaseErrorsEvery = 100 / (100 - sensitivity);
            int increaseErrorsEveryRemaining = 100 % (100 - sensitivity);
            if (increaseErrorsEveryRemaining != 0) {
                increaseErrorsNotEvery = 100 / (increaseErrorsEveryRemaining);
            }
        }

        try {
            for (Derivative derivative : derivatives) {
                Pixel fromPixel = derivative.getFromPixel();
                Pixel toPixel = derivative.getToPixel();
                noDiffs++;
                if ((noDiffs % increaseErrorsNotEvery != 0) && (noDiffs % increaseErrorsEvery == 0)) {
                    remainingErrors++;
                }
                Color pixelColor = new Color(capture.getRGB(x + fromPixel.getX(), y + fromPixel.getY()));
                if (!compareColor(pixelColor, fromPixel.getColor())) {
                    remainingErrors--;
                    if (remainingErrors <= 0) {
                        return 0;
                    }
                } else {
                    noCorrectDiffs++;
                }
                noDiffs++;
                if ((noDiffs % increaseErrorsNotEvery != 0) && (noDiffs % increaseErrorsEvery == 0)) {
                    remainingErrors++;
                }
                pixelColor = new Color(capture.getRGB(x + toPixel.getX(), y + toPixel.getY()));
                if (!compareColor(pixelColor, toPixel.getColor())) {
                    remainingErrors--;
                    if (remainingErrors <= 0) {
                        return 0;
                    }
                } else {
                    noCorrectDiffs++;
                }
            }
        } catch (Exception e) {
            // A sample outside the capture makes getRGB throw, and the whole match then scores 0.
            return 0;
        }
        // An empty derivative list scores 0 rather than dividing by zero.
        if (noDiffs == 0) {
            return 0;
        } else {
            long percentCorrectDiffs = (noCorrectDiffs * 10000) / (noDiffs);
            return percentCorrectDiffs;
        }
    }

    /**
     * Compares only whether brightness rises or falls across each pair, so a uniform brightness
     * shift still matches. It scores the normal and the inverted direction at once, with separate
     * budgets, and returns whichever fits.
     */
    private long verifyPixelsTolerant(int x, int y, List<Derivative> derivatives, BufferedImage capture) {
        long noDiffs = 0;
        long noCorrectDiffs = 0;
        int remainingErrors = 1;
        
        // this method compensates for changes in brightness
        long noCorrectDiffsInverted = 0;
        int remainingErrorsInverted = 1;
        int increaseErrorsEvery = 100000;
        int increaseErrorsNotEvery = 100000;
        if (sensitivity < 100) {
            increaseErrorsEvery = 100 / (100 - sensitivity);
            int increaseErrorsEveryRemaining = 100 % (100 - sensitivity);
            if (increaseErrorsEveryRemaining != 0) {
                increaseErrorsNotEvery = 100 / (increaseErrorsEveryRemaining);
            }
        }
        try {
            for (Derivative derivative : derivatives) {
                Pixel fromPixel = derivative.getFromPixel();
                Pixel toPixel = derivative.getToPixel();

                int fromPixelBrightness = brightness(capture.getRGB(x + fromPixel.getX(), y + fromPixel.getY()));
                int toPixelBrightness = brightness(capture.getRGB(x + toPixel.getX(), y + toPixel.getY()));

                // Counted once per Derivative here, unlike the fast method.
                noDiffs++;
                if ((noDiffs % increaseErrorsNotEvery != 0) && (noDiffs % increaseErrorsEvery == 0)) {
                    remainingErrors++;
                    remainingErrorsInverted++;
                }
                if (remainingErrors > 0) {
                    // A pair whose two brightness values are equal, in the template or in the
                    // capture, satisfies neither test. It costs an error in both directions.
                    if (((fromPixel.getBrightness() > toPixel.getBrightness()) && (fromPixelBrightness > toPixelBrightness))
                            || ((fromPixel.getBrightness() < toPixel.getBrightness()) && (fromPixelBrightness < toPixelBrightness))) {
                        noCorrectDiffs++;
                    } else {
                        remainingErrors--;
                    }
                }
                if (remainingErrorsInverted > 0) {
                    if (((fromPixel.getBrightness() > toPixel.getBrightness()) && (fromPixelBrightness < toPixelBrightness))
                            || ((fromPixel.getBrightness() < toPixel.getBrightness()) && (fromPixelBrightness > toPixelBrightness))) {
                        noCorrectDiffsInverted++;
                    } else {
                        remainingErrorsInverted--;
                    }
                }
                // Matching stops only when both directions are exhausted, because either one alone
                // may still succeed.
                if ((remainingErrors <= 0) && (remainingErrorsInverted <= 0)) {
                    return 0;
                }
            }
        } catch (Exception e) {
            return 0;
        }
        if (noDiffs == 0) {
            return 0;
        } else {
            // When both budgets are equal, the non-inverted score wins.
            if ((remainingErrors > 0) && (remainingErrors >= remainingErrorsInverted)) {
                long percentCorrectDiffs = (noCorrectDiffs * 10000) / (noDiffs);
                return percentCorrectDiffs;
            } else if (remainingErrorsInverted > 0) {
                long percentCorrectDiffs = (noCorrectDiffsInverted * 10000) / (noDiffs);
                return percentCorrectDiffs;
            } else {
                return 0;
            }
        }
    }

    /**
     * Picks at most 5000 of the strongest contrast pairs in the template image, without repeated
     * coordinate keys.
     */
    private List<Derivative> getDerivativesToVerify(BufferedImage image) {
        List<Derivative> derivatives = randomDerivatives(image);
        // Collections.sort is stable, so the random order from randomDerivatives decides which of
        // several equal Derivatives comes first. Reversing puts the highest natural order first.
        Collections.sort(derivatives);
        Collections.reverse(derivatives);

        List<Derivative> nonDuplicateDerivatives = new ArrayList<Derivative>();
        Hashtable<String, Derivative> derivativeHash = new Hashtable<String, Derivative>();

        // Only the first 5000 entries are examined. Removing duplicates can leave fewer.
        for (int i = 0; (i < derivatives.size()) && (i < 5000); i++) {
            Derivative derivative = derivatives.get(i);
            // The key uses coordinate sums, so a pair and its mirror share a key, and so do
            // different pairs with the same sums. For example, (1,2)->(3,4) and (2,2)->(2,4) both
            // give 4*5000+6 = 20006. Only the first one met is kept.
            int key = (derivative.getFromPixel().getX() + derivative.getToPixel().getX()) * 5000 + derivative.getFromPixel().getY() + derivative.getToPixel().getY();
            String keyStr = "" + key;
            if (!derivativeHash.containsKey(keyStr)) {
                derivativeHash.put(keyStr, derivative);
                nonDuplicateDerivatives.add(derivative);
            }
        }

        return nonDuplicateDerivatives;
    }

    private List<Derivative> randomDerivatives(BufferedImage image) {
        // The fixed seed makes the same template always give the same order, so repeated
        // verifications sample the same pixels.
        Random generator = new Random(19580427L);
        List<Derivative> derivativeList = new ArrayList<Derivative>();
        int width = image.getWidth();
        int height = image.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                List<Derivative> derivatives = getDerivatives(image, x, y);
                for (Derivative derivative : derivatives) {
                    // The list is empty at first, and nextInt(0) would throw, so the first element
                    // is added directly.
                    if (derivativeList.size() == 0) {
                        derivativeList.add(derivative);
                    } else {
                        // The position is drawn from [0, size), so no later element is ever
                        // appended at the very end.
                        int position = generator.nextInt(derivativeList.size());
                        derivativeList.add(position, derivative);
                    }
                }
            }
        }
        return derivativeList;
    }

    /**
     * For pixel (x, y), scans the 7x7 neighbourhood, skipping the centre and cells outside the
     * image. It returns every neighbour tied for the largest adjusted-brightness difference above
     * 30. It returns an empty list when no neighbour differs by more than 30.
     */
    private List<Derivative> getDerivatives(BufferedImage image, int x, int y) {
        int minDerivative = 30;
        List<Derivative> highDerivatives = new ArrayList<Derivative>();
        int highDerivative = 0;

        //  middle point
        int middleAdjustedValue = adjustedBrightness(image, x, y);
        int rgb = image.getRGB(x, y);
        Pixel fromPixel = new Pixel(x, y, new Color(rgb), brightness(rgb), middleAdjustedValue);

        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                int xc = x + dx;
                int yc = y + dy;
                if ((xc >= 0) && (yc >= 0) && (xc < image.getWidth()) && (yc < image.getHeight())) {
                    if ((dy != 0) || (dx != 0)) {
                        int adjustedValue = adjustedBrightness(image, xc, yc);
                        int derivative = Math.abs(middleAdjustedValue - adjustedValue);
                        if (derivative > minDerivative) {
                            // This branch can only run once highDerivative has already been raised
                            // above 30 by the branch below, so it collects ties.
                            if (derivative == highDerivative) {
                                highDerivative = derivative;
                                rgb = image.getRGB(xc, yc);
                                Pixel toPixel = new Pixel(xc, yc, new Color(rgb), brightness(rgb), adjustedValue);
                                highDerivatives.add(new Derivative(fromPixel, toPixel, derivative));
                            } else if (derivative > highDerivative) {
                                // A stronger difference discards all earlier, weaker candidates.
                                highDerivatives = new ArrayList<Derivative>();
                                highDerivative = derivative;
                                rgb = image.getRGB(xc, yc);
                                Pixel toPixel = new Pixel(xc, yc, new Color(rgb), brightness(rgb), adjustedValue);
                                highDerivatives.add(new Derivative(fromPixel, toPixel, derivative));
                            }
                        }
                    }
                }
            }
        }
        return highDerivatives;
    }

    /**
     * Requires an exact RGB match with no tolerance. Alpha is ignored.
     */
    private boolean compareColor(Color a, Color b) {
        if ((a.getRed() == b.getRed()) && (a.getBlue() == b.getBlue()) && (a.getGreen() == b.getGreen())) {
            return true;
        }
        return false;
    }

    /**
     * Average of the largest and smallest channel, from 0 to 255. For 0xFF8000: (255 + 0) >> 1 =
     * 127.
     */
    private int brightness(int rgb) {
        int red = (rgb >> 16) & 0x000000FF;
        int green = (rgb >> 8) & 0x000000FF;
        int blue = (rgb) & 0x000000FF;
        int min = Math.min(red, Math.min(blue, green));
        int max = Math.max(red, Math.max(blue, green));
        return (max + min) >> 1;
    }

    /**
     * Keeps empty fields. "a,,b," gives ["a", "", "b", ""], and an empty string gives [""].
     */
    private static List<String> splitString(String s, char delimiter) {
        List<String> v = new ArrayList<String>();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char nextChar = s.charAt(i);
            if (nextChar == delimiter) {
                v.add(b.toString());
                b = new StringBuffer();
            } else {
                b.append(nextChar);
            }
        }
        v.add(b.toString());
        return v;
    }

    private static int string2Int(String s) {
        return string2Int(s, 0);
    }

    /**
     * A blank string gives 0, not otherwise. Only one leading '+' is stripped, so "++5" gives
     * otherwise.
     */
    private static int string2Int(String s, int otherwise) {
        String text = s.trim();
        if (text.length() == 0) {
            return 0;
        }
        char c = text.charAt(0);
        if (c == '+') {
            text = text.substring(1);
        }

        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return otherwise;
        }
    }

    /**
     * Types each plain character. If type(c) reports it cannot produce c, that single character is
     * pasted instead. Bracketed tokens go to writeSpecial, which ignores unknown tokens.
     */
    public void write(String text) {
        List<String> list = splitTextAndSpecial(text);

        for (String item : list) {
            if (!item.startsWith("[")) {
                // regular text
                for (int i = 0; i < item.length(); i++) {
                    char c = item.charAt(i);
                    if (!type(c)) {
                        paste(String.valueOf(c));
                    }
                }

            } else {
                // special characters
                writeSpecial(item);
            }
            // The delay comes after each chunk, not after each character.
            writeDelayIfNeeded();
        }
    }

    /**
     * Replaces the clipboard contents and does not restore them.
     */
    public void paste(String text) {
        writeToClipboard(text);
        pasteClipboard();
    }

    public void copy(String text) {
        writeToClipboard(text);
    }

    /**
     * Splits text into plain runs and "[...]" tokens, keeping the brackets. A backslash makes the
     * next character literal. A trailing backslash is dropped. An unclosed "[" still yields an
     * item starting with "[".
     */
    private List<String> splitTextAndSpecial(String text) {
        List<String> list = new ArrayList<String>();
        StringBuffer buf = new StringBuffer();
        boolean inSpecial = false;
        boolean escaped = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (escaped) {
                buf.append(c);
                escaped = false;
            } else {

                if (c == '[') {
                    inSpecial = true;
                    if (buf.length() > 0) {
                        list.add(buf.toString());
                    }
                    buf = new StringBuffer();
                    buf.append(c);
                } else if ((c == ']') && inSpecial) {
                    inSpecial = false;
                    buf.append(c);
                    list.add(buf.toString());
                    buf = new StringBuffer();
                } else if ((c == '\\') && !escaped) {
                    escaped = true;
                } else {
                    buf.append(c);
                }
            }
        }

        if (buf.length() > 0) {
            list.add(buf.toString());
        }

        return list;
    }

    private void writeToClipboard(String s) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable transferable = new StringSelection(s);
        clipboard.setContents(transferable, null);
    }

    private void pasteClipboard() {
        // The modifier is pressed first and released last, so it is held while V goes down and up.
        if (isOSX) {
            robot.keyPress(KeyEvent.VK_META);
            writeDelayIfNeeded();
            robot.keyPress(KeyEvent.VK_V);
            writeDelayIfNeeded();
            robot.keyRelease(KeyEvent.VK_V);
            writeDelayIfNeeded();
            robot.keyRelease(KeyEvent.VK_META);
        } else {
            robot.keyPress(KeyEvent.VK_CONTROL);
            writeDelayIfNeeded();
            robot.keyPress(KeyEvent.VK_V);
            writeDelayIfNeeded();
            robot.keyRelease(KeyEvent.VK_V);
            writeDelayIfNeeded();
            robot.keyRelease(KeyEvent.VK_CONTROL);
        }
    }

    /**
     * PRESS and RELEASE tokens leave the modifier held until the matching RELEASE is written.
     * Exceptions are swallowed, so one failed key does not stop the script.
     */
    private void writeSpecial(String text) {
        try {
            if ("[ENTER]".equals(text)) {
                doType(KeyEvent.VK_ENTER);
            } else if ("[TAB]".equals(text)) {
                doType(KeyEvent.VK_TAB);
            } else if ("[ALT_PRESS]".equals(text)) {
                robot.keyPress(KeyEvent.VK_ALT);
            } else if ("[ALT_RELEASE]".equals(text)) {
                robot.keyRelease(KeyEvent.VK_ALT);
            } else if ("[SHIFT_PRESS]".equals(text)) {
                robot.keyPress(KeyEvent.VK_SHIFT);
            } else if ("[SHIFT_RELEASE]".equals(text)) {
                robot.keyRelease(KeyEvent.VK_SHIFT);
            } else if ("[CTRL_PRESS]".equals(text)) {
                robot.keyPress(KeyEvent.VK_CONTROL);
            } else if ("[CTRL_RELEASE]".equals(text)) {
                robot.keyRelease(KeyEvent.VK_CONTROL);
            } else if ("[ALT_GR_PRESS]".equals(text)) {
                robot.keyPress(KeyEvent.VK_ALT_GRAPH);
            } else if ("[ALT_GR_RELEASE]".equals(text)) {
                robot.keyRelease(KeyEvent.VK_ALT_GRAPH);
            } else if ("[DELETE]".equals(text)) {
                doType(KeyEvent.VK_DELETE);
            } else if ("[ESCAPE]".equals(text)) {
                doType(KeyEvent.VK_ESCAPE);
            } else if ("[BACKSPACE]".equals(text)) {
                doType(KeyEvent.VK_BACK_SPACE);
            } else if ("[F1]".equals(text)) {
                doType(KeyEvent.VK_F1);
            } else if ("[F2]".equals(text)) {
                doType(KeyEvent.VK_F2);
            } else if ("[F3]".equals(text)) {
                doType(KeyEvent.VK_F3);
            } else if ("[F4]".equals(text)) {
                doType(KeyEvent.VK_F4);
            } else if ("[F5]".equals(text)) {
                doType(KeyEvent.VK_F5);
            } else if ("[F6]".equals(text)) {
                doType(KeyEvent.VK_F6);
            } else if ("[F7]".equals(text)) {
                doType(KeyEvent.VK_F7);
            } else if ("[F8]".equals(text)) {
                doType(KeyEvent.VK_F8);
            } else if ("[F9]".equals(text)) {
                doType(KeyEvent.VK_F9);
            } else if ("[F10]".equals(text)) {
                doType(KeyEvent.VK_F10);
            } else if ("[F11]".equals(text)) {
                doType(KeyEvent.VK_F11);
            } else if ("[F12]".equals(text)) {
                doType(KeyEvent.VK_F12);
            } else if ("[PAGE_UP]".equals(text)) {
                doType(KeyEvent.VK_PAGE_UP);
            } else if ("[PAGE_DOWN]".equals(text)) {
                doType(KeyEvent.VK_PAGE_DOWN);
            } else if ("[HOME]".equals(text)) {
                doType(KeyEvent.VK_HOME);
            } else if ("[END]".equals(text)) {
                doType(KeyEvent.VK_END);
            } else if ("[INSERT]".equals(text)) {
                doType(KeyEvent.VK_INSERT);
            } else if ("[PRINT_SCREEN]".equals(text)) {
                doType(KeyEvent.VK_PRINTSCREEN);
            } else if ("[UP]".equals(text)) {
                doType(KeyEvent.VK_UP);
            } else if ("[DOWN]".equals(text)) {
                doType(KeyEvent.VK_DOWN);
            } else if ("[LEFT]".equals(text)) {
                doType(KeyEvent.VK_LEFT);
            } else if ("[RIGHT]".equals(text)) {
                doType(KeyEvent.VK_RIGHT);
            } else if ("[NUMPAD0]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD0);
            } else if ("[NUMPAD1]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD1);
            } else if ("[NUMPAD2]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD2);
            } else if ("[NUMPAD3]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD3);
            } else if ("[NUMPAD4]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD4);
            } else if ("[NUMPAD5]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD5);
            } else if ("[NUMPAD6]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD6);
            } else if ("[NUMPAD7]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD7);
            } else if ("[NUMPAD8]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD8);
            } else if ("[NUMPAD9]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD9);
            }
        } catch (Exception e) {
            // do nothing when exception occurs
        }
    }

    public void type(String text) {
        // Every '\r' is removed first, so any '\r' left afterwards marks an encoded key. This must
        // run before the replacements below.
        text = removeChar(text, '\r');
        // ENTER and TAB become real characters. Every other token becomes '\r' followed by one
        // code character, which is passed to type(char, true).
        text = replaceAllStrings(text, "[ENTER]", "\n");
        text = replaceAllStrings(text, "[TAB]", "\t");
        text = replaceAllStrings(text, "[ALT_PRESS]", "\r0");
        text = replaceAllStrings(text, "[ALT_RELEASE]", "\r1");
        text = replaceAllStrings(text, "[SHIFT_PRESS]", "\r2");
        text = replaceAllStrings(text, "[SHIFT_RELEASE]", "\r3");
        text = replaceAllStrings(text, "[CTRL_PRESS]", "\r4");
        text = replaceAllStrings(text, "[CTRL_RELEASE]", "\r5");
        text = replaceAllStrings(text, "[ALT_GR_PRESS]", "\r6");
        text = replaceAllStrings(text, "[ALT_GR_RELEASE]", "\r7");
        text = replaceAllStrings(text, "[DELETE]", "\r8");
        text = replaceAllStrings(text, "[ESCAPE]", "\r9");
        text = replaceAllStrings(text, "[BACKSPACE]", "\ra");
        text = replaceAllStrings(text, "[F1]", "\rb");
        text = replaceAllStrings(text, "[F2]", "\rc");
        text = replaceAllStrings(text, "[F3]", "\rd");
        text = replaceAllStrings(text, "[F4]", "\re");
        text = replaceAllStrings(text, "[F5]", "\rf");
        text = replaceAllStrings(text, "[F6]", "\rg");
        text = replaceAllStrings(text, "[F7]", "\rh");
        text = replaceAllStrings(text, "[F8]", "\ri");
        text = replaceAllStrings(text, "[F9]", "\rj");
        text = replaceAllStrings(text, "[F10]", "\rk");
        text = replaceAllStrings(text, "[F11]", "\rl");
        text = replaceAllStrings(text, "[F12]", "\rm");
        text = replaceAllStrings(text, "[PAGE_UP]", "\rn");
        text = replaceAllStrings(text, "[PAGE_DOWN]", "\ro");
        text = replaceAllStrings(text, "[HOME]", "\rp");
        text = replaceAllStrings(text, "[END]", "\rq");
        text = replaceAllStrings(text, "[INSERT]", "\rr");
        text = replaceAllStrings(text, "[PRINT_SCREEN]", "\rs");
        text = replaceAllStrings(text, "[UP]", "\rt");
        text = replaceAllStrings(text, "[DOWN]", "\ru");
        text = replaceAllStrings(text, "[LEFT]", "\rv");
        text = replaceAllStrings(text, "[RIGHT]", "\rw");
        text = replaceAllStrings(text, "[NUMPAD0]", "\rA");
        text = replaceAllStrings(text, "[NUMPAD1]", "\rB");
        text = replaceAllStrings(text, "[NUMPAD2]", "\rC");
        text = replaceAllStrings(text, "[NUMPAD3]", "\rD");
        text = replaceAllStrings(text, "[NUMPAD4]", "\rE");
        text = replaceAllStrings(text, "[NUMPAD5]", "\rF");
        text = replaceAllStrings(text, "[NUMPAD6]", "\rG");
        text = replaceAllStrings(text, "[NUMPAD7]", "\rH");
        text = replaceAllStrings(text, "[NUMPAD8]", "\rI");
        text = replaceAllStrings(text, "[NUMPAD9]", "\rJ");
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char character = text.charAt(i);
            if (character == '\r') {
                // Consumes the code character that follows the marker.
                i++;
                if (i < length) {
                    character = text.charAt(i);
                    type(character, true);
                }
            } else {
                type(character, false);
            }
            // Delays after every character or key, including encoded keys.
            writeDelayIfNeeded();
        }
    }

}
