/*
 * Saves and restores the worn look as Gson JSON in the private "myPref" SharedPreferences. SaveAll
 * writes both look maps. LoadFromDB refills those maps and adds locked entries to reward_items.
 * Player.Look's maps are static and final, so they are cleared and refilled in place rather than
 * replaced. LoadFromDB reads the catalogue through Player.getInstance, which needs App's context
 * to have been set already.
 */
package com.mellevia.fashiongirlselfie;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;

/** Keeps the look in the "myPref" preferences as JSON. */
public class DB {
    /**
     * A LinkedHashMap type makes Gson keep the saved category order, which is the order UpdateLook
     * later draws the layers in.
     */
    private static final Type LOOK_TYPE = new TypeToken<LinkedHashMap<String, Piece>>() {}.getType();

    /**
     * Puts the saved look into Player.Look, and marks each reward piece of the catalogue locked in
     * reward_items when reward_items has no entry for it yet.
     */
    public void LoadFromDB(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        Player.Look.DressupLook.clear();
        // A missing key falls back to "{}", which parses to an empty map, so a first run starts
        // with a bare look.
        Player.Look.DressupLook.putAll(gson.fromJson(myPrefs.getString("dressup_look", "{}"), LOOK_TYPE));
        Player.Look.MakeupLook.clear();
        Player.Look.MakeupLook.putAll(gson.fromJson(myPrefs.getString("makeup_look", "{}"), LOOK_TYPE));

        TypeToken<HashMap<String, Boolean>> token = new TypeToken<HashMap<String, Boolean>>() {};
        HashMap<String, Boolean> rewardItems = gson.fromJson(myPrefs.getString("reward_items", "{}"), token.getType());
        for (Piece piece : Player.getInstance().getCatalogue()) {
            // Only absent ids are added, so an unlocked piece keeps its stored false: a missing
            // top02 becomes true (locked), while "top02":false is left as it is.
            if (piece.isReward() && !rewardItems.containsKey(piece.getPieceID())) {
                rewardItems.put(piece.getPieceID(), true);
            }
        }
        SharedPreferences.Editor editor = myPrefs.edit();
        // The map is written back on every load, even when nothing was added; apply stores it
        // asynchronously.
        editor.putString("reward_items", gson.toJson(rewardItems));
        editor.apply();
    }

    public void SaveAll(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString("dressup_look", gson.toJson(Player.Look.DressupLook));
        editor.putString("makeup_look", gson.toJson(Player.Look.MakeupLook));
        editor.apply();
    }
}
