package com.mellevia.fashiongirlselfie;

/**
 * One piece of the catalogue (res/raw/pieces.json). iconID names its icon drawable, and its worn
 * layer is the drawable named by pieceID. A reward piece starts locked (see DB.LoadFromDB).
 */
public class Piece {
    private String pieceID;
    private String iconID;
    private String category;
    private String type;
    private boolean reward;

    public String getPieceID() {
        return pieceID;
    }

    public String getIconID() {
        return iconID;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public boolean isReward() {
        return reward;
    }
}
