package veldavik;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class ScriptRunner implements ScriptRunnerInterface, ManualResponseInterface {

    private static Robot robot = null;

    /**
     * Target point as a percentage of the template size. It is reset to 50 after each move.
     */
    private int moveRelativeX = 50;
    private int moveRelativeY = 50;
    private Properties parameters = new Properties();
    private int lastX = 0;
    private int lastY = 0;
    /**
     * 0 means fast, 3 means fast then tolerant in findImage, and other values mean tolerant.
     */
    private int mode = 3;
    private boolean stop = false;
    private boolean unique = false;
    private boolean displayImageAnalysis = false;
    private int indexPosition = 0;
    private List<SearchItem> searchItems = null;
    private int currentSearchItemIndex = 0;
    private boolean search2d = false;
    private boolean doubleCheck = true;
    private String loadedFilename = null;
    private List<ImprovedImage> improvedImages = new ArrayList<ImprovedImage>();
    private boolean doctor = false;
    private boolean hasPerfectMatch = false;
    private boolean isMultithread = true;
    
    private boolean animateCursor = false;

    /**
     * -1 means no region, and the offset is only applied when both coordinates are set.
     */
    private int regionX = -1;
    private int regionY = -1;

    private int startScreenX = 0;
    private int startScreenY = 0;
    
    public Point findImage(BufferedImage capture, BufferedImage imageToFind) {
        // Mode 3 runs mode 0 and then mode 1. The derivatives are computed once and reused by both
        // passes.
        if (mode == 3) {
            // try the fast mode first, then fall back to the tolerant mode
            List<Derivative> derivatives = getDerivativesToVerify(imageToFind);
            Point p = findImage(capture, imageToFind, derivatives, 0, unique, indexPosition);
            if (p == null) {
                p = findImage(capture, imageToFind, derivatives, 1, unique, indexPosition);
            }
            return p;
        } else {
            List<Derivative> derivatives = getDerivativesToVerify(imageToFind);
            return findImage(capture, imageToFind, derivatives, mode, unique, indexPosition);
        }
    }

    private Point findImage(BufferedImage capture, BufferedImage imageToFind, 
            List<Derivative> derivatives, int mode, boolean unique, int index) {
        // Stopping at the first perfect match is only allowed when the first result is wanted and
        // uniqueness is not requested.
        boolean stopOnPerfectMatch = unique == false && index == 0;
        List<Match> matches = findImages(capture, derivatives, imageToFind, mode, 0, 0, 
                capture.getWidth(), capture.getHeight(), stopOnPerfectMatch, doubleCheck, lastX, lastY);
        if (unique == true && matches.size() > 0) {
            return null;
        }
        // Index selects among the sorted matches, and an index past the end means not found.
        if (index >= matches.size()) {
            return null;
        }
        Match match = matches.get(index);
        // In doctor mode, a found area that differs at all from the template is recorded together
        // with the loaded file name.
        if (doctor == true && loadedFilename != null) {
            BufferedImage image = capture.getSubimage(match.getX(), match.getY(), match.getWidth(), match.getHeight());
            long diff = imageCompare(imageToFind, image, 1);
            if (diff != 0) {
                ImprovedImage improvedImage = new ImprovedImage(image, loadedFilename);
                improvedImages.add(improvedImage);
            }
        }
        return new Point(match.getX(), match.getY());
    }
    
    /**
     * Returns every kept match without stopping at a perfect one, in sorted order.
     */
    public List<Point> findImages(BufferedImage capture, BufferedImage imageToFind) {
        List<Point> points = new ArrayList<Point>();
        List<Derivative> derivatives = getDerivativesToVerify(imageToFind);
        List<Match> matches = findImages(capture, derivatives, imageToFind, mode, 0, 0, 
                capture.getWidth(), capture.getHeight(), false, doubleCheck, lastX, lastY);
        for (Match match : matches) {
            points.add(new Point(match.getX(), match.getY()));
        }
        return points;
    }

    private List<Match> findImages(BufferedImage capture, BufferedImage imageToFind, int mode, 
            int startX, int startY, int width, int height, boolean stopOnPerfectMatch, boolean doubleCheck, 
            int centerX, int centerY) {
        List<Derivative> derivatives = getDerivativesToVerify(imageToFind);
        return findImages(capture, derivatives, imageToFind, mode, startX, startY, width, height, 
                stopOnPerfectMatch, doubleCheck, centerX, centerY);
    }

    private List<Match> findImages(BufferedImage capture, List<Derivative> derivatives, 
            BufferedImage imageToFind, int mode, int startX, int startY, int width, int height, 
            boolean stopOnPerfectMatch, boolean doubleCheck, int centerX, int centerY) {
        // shared by the search threads, so it must be synchronized
        List<Match> foundImages = Collections.synchronizedList(new ArrayList<Match>());

        // When enabled, a picture of the derivatives is saved before the search and one of the
        // found matches after sorting.
        if (displayImageAnalysis == true) {
            BufferedImage pixelImage = createImageFromPixels(derivatives, 
                    imageToFind.getWidth(), imageToFind.getHeight());
            savePngImage(pixelImage, "imageAnalysis.png");
        }
        
        // With one processor or multithreading off, a single spiral pass starting at ring 0 with
        // step 1 runs in the calling thread.
        int processors = 1;
        if (isMultithread) {
            processors = Runtime.getRuntime().availableProcessors();
        }

        if (processors != 1) {
            // Each worker gets its index as the first ring and the worker count as the ring step,
            // so the rings are split without overlap. With 4 workers, worker 1 scans rings 1, 5, 9
            // and so on.
            Thread[] runners = new Thread[processors];
            // Reset before any worker starts so a perfect match from an earlier search cannot end
            // this one at once. Workers read it to stop early once any of them finds a perfect
            // match.
            hasPerfectMatch = false;
            for (int i = 0; i < runners.length; i++) {
                runners[i] = new FindMatchesThread(capture, derivatives, imageToFind, mode, startX, startY,
                        width, height, stopOnPerfectMatch, doubleCheck, i, runners.length, foundImages, centerX, centerY);
                runners[i].start();
            }
            try {
                for (int i = 0; i < runners.length; i++) {
                    runners[i].join();
                }
            } catch (InterruptedException ex) {
            }
        } else {
            hasPerfectMatch = false;
            findMatchesSpiral(capture, derivatives, imageToFind, mode, startX, startY,
                    width, height, stopOnPerfectMatch, doubleCheck, 0, 1, foundImages, centerX, centerY);
        }

        // Order comes from the natural ordering of Match, and callers pick results by index in
        // this order.
        Collections.sort(foundImages);

        if (displayImageAnalysis == true) {
            BufferedImage pixelImage = addFoundImageInfo(capture, foundImages, imageToFind.getWidth(), imageToFind.getHeight());
            savePngImage(pixelImage, "screenAnalysis.png");
        }

        return foundImages;
    }

    private class FindMatchesThread extends Thread {

        private BufferedImage capture;
        private List<Derivative> derivatives;
        private BufferedImage imageToFind;
        private int mode;
        private int startX;
        private int startY;
        private int width;
        private int height;
        private boolean stopOnPerfectMatch;
        private boolean doubleCheck;
        private int firstY;
        private int increaseY;
        private List<Match> images;
        private int centerX;
        private int centerY;

        public FindMatchesThread(BufferedImage capture, List<Derivative> derivatives,
                BufferedImage imageToFind, int mode, int startX, int startY, int width,
                int height, boolean stopOnPerfectMatch, boolean doubleCheck, int firstY, int increaseY, List<Match> images, int centerX, int centerY) {
            this.capture = capture;
            this.derivatives = derivatives;
            this.imageToFind = imageToFind;
            this.mode = mode;
            this.startX = startX;
            this.startY = startY;
            this.width = width;
            this.height = height;
            this.stopOnPerfectMatch = stopOnPerfectMatch;
            this.doubleCheck = doubleCheck;
            this.firstY = firstY;
            this.increaseY = increaseY;
            this.images = images;
            this.centerX = centerX;
            this.centerY = centerY;
        }

        public void run() {
            findMatchesSpiral(capture, derivatives, imageToFind, mode, startX, startY,
                    width, height, stopOnPerfectMatch, doubleCheck, firstY, increaseY, images, centerX, centerY);
        }
    }

    private void findMatches(BufferedImage capture, List<Derivative> derivatives, 
            BufferedImage imageToFind, int mode, int startX, int startY, int width, int height, 
            boolean stopOnPerfectMatch, boolean doubleCheck, int firstY, int increaseY, List<Match> images) {
        long bestMatch = 0;

        long perfectMatch = 10000;
        if (doubleCheck) {
            perfectMatch = 20000;
        }
        try {
            int limitX = capture.getWidth() - imageToFind.getWidth() + 1;
            int limitY = capture.getHeight() - imageToFind.getHeight() + 1;
            int endX = startX + width - imageToFind.getWidth() + 1;
            int endY = startY + height - imageToFind.getHeight() + 1;

            for (int y = firstY; y <= endY && y <= limitY; y += increaseY) {
                for (int x = startX; x <= endX && x <= limitX; x++) {
                    if (stop || hasPerfectMatch) {
                        return;
                    }
                    long match = verifyPixels(x, y, derivatives, capture, mode);
                    if (match > 0) {
                        if (doubleCheck) {
                            BufferedImage imageCut = capture.getSubimage(x, y, imageToFind.getWidth(), imageToFind.getHeight());
                            List<Derivative> imageCutDerivatives = getDerivativesToVerify(imageCut);
                            long imageCutMatch = verifyPixels(0, 0, imageCutDerivatives, imageToFind, mode);
                            if (imageCutMatch == 0) {
                                match = 0;
                            } else {
                                match += imageCutMatch;
                            }
                        }
                        if (match > 0) {
                            if (stopOnPerfectMatch && match == perfectMatch) {
                                images.add(new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match));
                                hasPerfectMatch = true;
                                return;
                            } else if (match > bestMatch) {
                                images.add(new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match));
                                bestMatch = match;
                                if (images.size() >= 20) {
                                    return;
                                }
                            } else if (match == bestMatch) {
                                images.add(new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match));
                                if (images.size() >= 20) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
    
    private void findMatchesSpiral(BufferedImage capture, List<Derivative> derivatives, 
            BufferedImage imageToFind, int mode, int startX, int startY, int width, int height, 
            boolean stopOnPerfectMatch, boolean doubleCheck, int firstY, int increaseY, List<Match> images, int centerX, int centerY) {
        long bestMatch = 0;

        // With doubleCheck two scores are summed, so a perfect result is twice the single-pass
        // value.
        long perfectMatch = 10000;
        if (doubleCheck) {
            perfectMatch = 20000;
        }
        // Largest distance from the center to any capture edge, so the rings grow until the whole
        // capture is covered. For an 800x600 capture centered at (100,500) this is
        // max(max(100,700), max(500,100)) = 700.
        int maxDelta = Math.max(
                Math.max(centerX, Math.abs(capture.getWidth() - centerX)), 
                Math.max(centerY, Math.abs(capture.getHeight() - centerY)));
        // Ring delta is the half-width of a square around the center. The four calls scan its top
        // edge left to right, right edge top to bottom, bottom edge left to right, then left edge
        // top to bottom. At delta 0 all four collapse to the center point, so the nearest
        // positions are tried first.
        for (int delta = firstY; delta < maxDelta; delta += increaseY) {
            // True means a perfect match was found or 20 matches were collected, and either ends
            // the whole spiral.
            if (findMatchesLine(capture, derivatives, imageToFind, mode, startX, startY,
                    width, height, stopOnPerfectMatch, doubleCheck, centerX - delta, centerY - delta, centerX + delta, centerY - delta, 1, 0, 
                    bestMatch, perfectMatch, images) == true) {
                return;
            }
            if (findMatchesLine(capture, derivatives, imageToFind, mode, startX, startY,
                    width, height, stopOnPerfectMatch, doubleCheck, centerX + delta, centerY - delta, centerX + delta, centerY + delta, 0, 1, 
                    bestMatch, perfectMatch, images) == true) {
                return;
            }
            if (findMatchesLine(capture, derivatives, imageToFind, mode, startX, startY,
                    width, height, stopOnPerfectMatch, doubleCheck, centerX - delta, centerY + delta, centerX + delta, centerY + delta, 1, 0, 
                    bestMatch, perfectMatch, images) == true) {
                return;
            }
            if (findMatchesLine(capture, derivatives, imageToFind, mode, startX, startY,
                    width, height, stopOnPerfectMatch, doubleCheck, centerX - delta, centerY - delta, centerX + delta, centerY + delta, 0, 1, 
                    bestMatch, perfectMatch, images) == true) {
                return;
            }
        }
    }
    
    private boolean findMatchesLine(BufferedImage capture, List<Derivative> derivatives, 
            BufferedImage imageToFind, int mode, int startX, int startY, int width, int height, 
            boolean stopOnPerfectMatch, boolean doubleCheck, int firstX, int firstY, int lastX, int lastY, int increaseX, int increaseY, 
            long bestMatch, long perfectMatch, List<Match> images) {
        try {
            int limitX = capture.getWidth() - imageToFind.getWidth() + 1;
            int limitY = capture.getHeight() - imageToFind.getHeight() + 1;
            int endX = startX + width - imageToFind.getWidth() + 1;
            int endY = startY + height - imageToFind.getHeight() + 1;

            // Only the lower bounds are clamped here. The upper bounds are enforced by the loop
            // conditions below.
            if (firstY < startY) {
                if (increaseY == 0) {
                    return false;
                }
                firstY = startY; //increaseY != 0, so we must continue with next line
            }
            if (firstX < startX) {
                if (increaseX == 0) {
                    return false;
                }
                firstX = startX; //increaseX != 0, so we must continue with next dot
            }
            for (int y = firstY; y <= lastY && y <= endY && y <= limitY; y += increaseY) {
                for (int x = firstX; x <= lastX && x <= endX && x <= limitX; x += increaseX) {
                    // The stop request or another worker's perfect match ends the scan.
                    if (stop || hasPerfectMatch) {
                        return false;
                    }
                    long match = verifyPixels(x, y, derivatives, capture, mode);
                    if (match > 0) {
                        // The candidate area is cut out and checked against the template in the
                        // reverse direction. A zero score either way rejects the position, and
                        // otherwise both scores add up.
                        if (doubleCheck) {
                            BufferedImage imageCut = capture.getSubimage(x, y, imageToFind.getWidth(), imageToFind.getHeight());
                            List<Derivative> imageCutDerivatives = getDerivativesToVerify(imageCut);
                            long imageCutMatch = verifyPixels(0, 0, imageCutDerivatives, imageToFind, mode);
                            if (imageCutMatch == 0) {
                                match = 0;
                            } else {
                                match += imageCutMatch;
                            }
                        }
                        if (match > 0) {
                            // A perfect score only ends the search when stopOnPerfectMatch is set.
                            // Otherwise only positions at least as good as the best seen on this
                            // line are kept. The cap of 20 counts the shared list, so it includes
                            // matches from every worker.
                            if (stopOnPerfectMatch && match == perfectMatch) {
                                images.add(new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match));
                                hasPerfectMatch = true; //perfect match found
                                return true;
                            } else if (match > bestMatch) {
                                images.add(new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match));
                                bestMatch = match;
                                if (images.size() >= 20) {
                                    return true;
                                }
                            } else if (match == bestMatch) {
                                images.add(new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match));
                                if (images.size() >= 20) {
                                    return true;
                                }
                            }
                        }
                    }
                    // A vertical line checks a single column, so each row visits exactly one x.
                    if (increaseX == 0) {
                        break; //increaseY != 0, so we must continue with next line
                    }
                }
                // A horizontal line has a single row.
                if (increaseY == 0) {
                    return false; //perfect match not found
                }
            }
        } catch (Exception ex) {
            return false; //perfect match not found
        }
    
        return false; //perfect match not found
    }

    public boolean waitImage(int noSeconds, BufferedImage capture, BufferedImage imageToFind) {
        Point point = waitAndFindImage(noSeconds, capture, imageToFind);
        if (point != null) {
            return true;
        }
        return false;
    }

    public boolean waitAndMoveToImage(int noSeconds, BufferedImage capture, BufferedImage imageToFind) {

        // Offset computed before waiting. For example, an 80 px wide template at 50 % gives 40.
        // Resetting to 50 makes a custom offset apply to one move only.
        double relativePosX = imageToFind.getWidth() * ((double) moveRelativeX / (double) 100.0);
        double relativePosY = imageToFind.getHeight() * ((double) moveRelativeY / (double) 100.0);
        moveRelativeX = 50;
        moveRelativeY = 50;

        return waitAndMoveToImage(noSeconds, capture, imageToFind, (int) relativePosX, (int) relativePosY);
    }

    private boolean waitAndMoveToImage(int noSeconds, BufferedImage capture, BufferedImage imageToFind, 
            int  relativePosX, int  relativePosY) {
        Point point = waitAndFindImage(noSeconds, capture, imageToFind);
        if (point == null) {
            return false;
        }
        // The new position becomes the spiral center for the next search and is published as
        // CurrentX and CurrentY.
        lastX = (int) point.getX() + relativePosX;
        lastY = (int) point.getY() + relativePosY;
        parameters.put("CurrentX", Integer.toString(lastX));
        parameters.put("CurrentY", Integer.toString(lastY));
        mouseMove(lastX, lastY);
        return true;
    }

    public boolean moveToImage(BufferedImage capture, BufferedImage imageToFind) {
        return moveToImage(capture, imageToFind, true);
    }

    /**
     * With modifyLast false, the move leaves the spiral center and the published position
     * unchanged.
     */
    public boolean moveToImage(BufferedImage capture, BufferedImage imageToFind, boolean modifyLast) {
        Point point = findImage(capture, imageToFind);
        if (point == null) {
            return false;
        }
        double relativePosX = imageToFind.getWidth() * ((double) moveRelativeX / (double) 100.0);
        double relativePosY = imageToFind.getHeight() * ((double) moveRelativeY / (double) 100.0);
        int nextX = (int) point.getX() + (int) relativePosX;
        int nextY = (int) point.getY() + (int) relativePosY;
        if (modifyLast == true) {
            lastX = nextX;
            lastY = nextY;
            parameters.put("CurrentX", Integer.toString((lastX)));
            parameters.put("CurrentY", Integer.toString((lastY)));
        }
        mouseMove(nextX, nextY);
        moveRelativeX = 50;
        moveRelativeY = 50;
        return true;
    }

    /**
     * Coordinates are relative to the capture. The region offset is added first and then the
     * screen origin.
     */
    private void mouseMove(int x, int y) {
        int nextX, nextY;
        if (regionX != -1 && regionY != -1) {
            nextX = x + regionX;
            nextY = y + regionY;
        } else {
            nextX = x;
            nextY = y;
        }
        
        nextX += startScreenX;
        nextY += startScreenY;

        // Nine eased steps 50 ms apart take about 450 ms. The last fraction is 1.00, so the cursor
        // ends exactly on the target.
        if (animateCursor == true) {
            Point location = null;
            // If the pointer position cannot be read, the cursor jumps straight to the target.
            try {
                PointerInfo pi = MouseInfo.getPointerInfo();
                location = pi.getLocation();
            } catch (Exception ex) {
                robot.mouseMove(nextX, nextY);
                return;
            }

            int deltaX = nextX - (int) location.getX();
            int deltaY = nextY - (int) location.getY();

            double delta[] = {
                0.03, 0.12, 0.25, 0.41, 0.59, 0.75, 0.88, 0.97, 1.00
            };
            for (double d: delta) {
                robot.mouseMove(
                        (int) (location.getX() + (deltaX * d)), 
                        (int) (location.getY() + (deltaY * d))
                );
                robot.delay(50);
            }
        } else {
            robot.mouseMove(nextX, nextY);
        }
    }

    public Point waitAndFindImage(int noSeconds, BufferedImage capture, BufferedImage imageToFind) {
        long startTime = System.currentTimeMillis();
        int maxIterations = noSeconds * 4;
        for (int i = 0; i < maxIterations; i++) {
            try {
                if (i > 0) {
                    capture = createScreenCapture();
                }
                Point point = findImage(capture, imageToFind);
                if (point != null) {
                    return point;
                }
                long currentTime = System.currentTimeMillis();
                if (currentTime - startTime >= noSeconds * 1000) {
                    return null;
                }
                if (stop == true) {
                    return null;
                }
                // Between attempts the search items may click or scroll to bring the target into
                // view.
                search();
                robot.delay(250);
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Cycles through the search items, wrapping to the first after the last. Returns false when
     * there are no items.
     */
    private boolean search() {
        if (searchItems == null || currentSearchItemIndex >= searchItems.size()) {
            return false;
        }
        SearchItem searchItem = searchItems.get(currentSearchItemIndex);
        if (searchItem.isImage() == true) {
            // moveToImage resets the relative offset to 50, so the caller's pending offset is
            // saved here and restored afterwards.
            int lastMoveRelativeX = moveRelativeX;
            int lastMoveRelativeY = moveRelativeY;
            moveRelativeX = 50;
            moveRelativeY = 50;
            BufferedImage imageToFind = searchItem.getImage();
            BufferedImage capture = createScreenCapture();
            // Doctor mode is off while locating helper images so they are not recorded.
            boolean oldDoctor = doctor;
            doctor = false;
            boolean moved = moveToImage(capture, imageToFind, false);
            doctor = oldDoctor;
            if (moved == false) {
                if (currentSearchItemIndex >= searchItems.size() - 1) {
                    currentSearchItemIndex = 0;
                } else {
                    currentSearchItemIndex++;
                }
            } else {
                robot.mousePress(InputEvent.BUTTON1_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_MASK);
                // In 2d mode an odd index advances after a single action. Otherwise a found image
                // is clicked again on the next call.
                if (search2d == true && currentSearchItemIndex % 2 == 1) {
                    if (currentSearchItemIndex >= searchItems.size() - 1) {
                        currentSearchItemIndex = 0;
                    } else {
                        currentSearchItemIndex++;
                    }
                }
            }
            moveRelativeX = lastMoveRelativeX;
            moveRelativeY = lastMoveRelativeY;
        } else {
            BufferedImage lastCapture = createScreenCapture();
            robot.mouseWheel(searchItem.getScrollSteps());
            // In 2d mode an odd index scrolls once and advances. Otherwise scrolling repeats until
            // the screen stops changing.
            if (search2d == true && currentSearchItemIndex % 2 == 1) {
                if (currentSearchItemIndex >= searchItems.size() - 1) {
                    currentSearchItemIndex = 0;
                } else {
                    currentSearchItemIndex++;
                }
            } else {

                try {
                    // Gives the scroll time to render before comparing captures.
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                }
                BufferedImage capture = createScreenCapture();
                // the screen barely changed, so scrolling reached its end
                if (imageCompare(lastCapture, capture, 4) < 1000) {
                    if (currentSearchItemIndex >= searchItems.size() - 1) {
                        currentSearchItemIndex = 0;
                    } else {
                        currentSearchItemIndex++;
                    }
                }
            }
        }
        return true;
    }

    private long verifyPixels(int x, int y, List<Derivative> derivatives, 
            BufferedImage capture, int mode) {
        // Mode 0 is fast and every other value is tolerant. The public findImages passes the mode
        // through unchanged, so mode 3 runs tolerant there.
        if (mode == 0) {
            return verifyPixelsFast(x, y, derivatives, capture);
        }
        return verifyPixelsTolerant(x, y, derivatives, capture);
    }

}
