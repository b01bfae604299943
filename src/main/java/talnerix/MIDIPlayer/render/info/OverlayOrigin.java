/*
 * Names the four corners of a box and converts between anchor points and box positions. getX/getY
 * place a box of a given size flush against that corner of a boundary, e.g. TOP_RIGHT with
 * Rectangle(10, 10, 300, 200) and width 50 gives x = 260. getOffsetX/getOffsetY give the shift
 * from an anchor point to the box's top-left corner, so the box extends away from that corner.
 */
package talnerix.MIDIPlayer.render.info;

import java.awt.Rectangle;

public enum OverlayOrigin {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;
    
    public int getX(Rectangle boundary, int width) {
        switch (this) {
            case TOP_RIGHT:
            case BOTTOM_RIGHT:
                return boundary.x + boundary.width - width;
            case TOP_LEFT:
            case BOTTOM_LEFT:
                return boundary.x;
        }
        return 0;
    }
    
    public int getY(Rectangle boundary, int height) {
        switch (this) {
            case BOTTOM_LEFT:
            case BOTTOM_RIGHT:
                return boundary.y + boundary.height - height;
            case TOP_LEFT:
            case TOP_RIGHT:
                return boundary.y;
        }
        return 0;
    }
    
    public int getOffsetX(int width) {
        switch (this) {
            case TOP_RIGHT:
            case BOTTOM_RIGHT:
                return -width;
            case TOP_LEFT:
            case BOTTOM_LEFT:
                return 0;
        }
        return 0;
    }
    
    public int getOffsetY(int height) {
        switch (this) {
            case BOTTOM_LEFT:
            case BOTTOM_RIGHT:
                return -height;
            case TOP_LEFT:
            case TOP_RIGHT:
                return 0;
        }
        return 0;
    }
}
