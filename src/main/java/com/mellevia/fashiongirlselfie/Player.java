package com.mellevia.fashiongirlselfie;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Player {
    private static Player instance;
    private final List<Piece> catalogue;

    /** What the girl wears: category -> piece, dress-up and make-up pieces apart. */
    public static class Look {
        public static final LinkedHashMap<String, Piece> DressupLook = new LinkedHashMap<String, Piece>();
        public static final LinkedHashMap<String, Piece> MakeupLook = new LinkedHashMap<String, Piece>();
    }

    private Player() {
        InputStreamReader reader = new InputStreamReader(App.getContext().getResources().openRawResource(R.raw.pieces), StandardCharsets.UTF_8);
        catalogue = new Gson().fromJson(reader, new TypeToken<List<Piece>>() {}.getType());
    }

    public static Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    public List<Piece> getCatalogue() {
        return catalogue;
    }

    /** The catalogue's pieces of one category and type ("dressup" or "makeup"), in catalogue order. */
    public List<Piece> GetPieces(String category, String type) {
        List<Piece> pieces = new ArrayList<Piece>();
        for (Piece piece : catalogue) {
            if (piece.getCategory().equals(category) && piece.getType().equals(type)) {
                pieces.add(piece);
            }
        }
        return pieces;
    }

    /** Puts the piece on in place of the one worn in its category, and redraws the look. */
    public void AddCloth(FrameLayout girlLayout, Piece piece, ImageView bg) {
        LinkedHashMap<String, Piece> look = piece.getType().equals("makeup") ? Look.MakeupLook : Look.DressupLook;
        look.put(piece.getCategory(), piece);
        UpdateLook(girlLayout, true, bg);
    }

    /** Takes every piece off, back to the bare girl. */
    public void resetLook(FrameLayout girlLayout, boolean withBackground, ImageView bg) {
        Look.DressupLook.clear();
        Look.MakeupLook.clear();
        UpdateLook(girlLayout, withBackground, bg);
    }

    /**
     * Draws the bare girl with one layer over her for each worn piece, make-up last. A
     * "backgrounds" piece is no layer: withBackground shows it on bg (or clears bg when none is
     * worn), and without it bg is left as it is.
     */
    public static void UpdateLook(FrameLayout girlLayout, boolean withBackground, ImageView bg) {
        Context context = girlLayout.getContext();
        girlLayout.removeAllViews();
        addLayer(girlLayout, R.drawable.girl);

        List<Piece> worn = new ArrayList<Piece>(Look.DressupLook.values());
        worn.addAll(Look.MakeupLook.values());
        int background = 0;
        for (Piece piece : worn) {
            int layer = context.getResources().getIdentifier(piece.getPieceID(), "drawable", context.getPackageName());
            if (piece.getCategory().equals("backgrounds")) {
                background = layer;
            } else {
                addLayer(girlLayout, layer);
            }
        }
        if (withBackground && background == 0) {
            bg.setImageDrawable(null);
        } else if (withBackground) {
            bg.setImageResource(background);
        }
    }

    private static void addLayer(FrameLayout girlLayout, int drawable) {
        ImageView layer = new ImageView(girlLayout.getContext());
        layer.setImageResource(drawable);
        girlLayout.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
