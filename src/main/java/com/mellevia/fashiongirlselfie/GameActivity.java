/*
 * Runs the dress-up screen, which opens a category menu, fills a horizontal strip with piece icons
 * and equips a tapped piece on the girl layout through the shared Player singleton. Each equip
 * increments tap_count, and that count paces interstitial ads, the promo banner, the rate popup
 * and periodic DB saves. Pieces locked for reward are unlocked by watching a rewarded ad, and
 * their lock state is a JSON map kept in the "myPref" SharedPreferences. The same preferences file
 * holds the last ad time and the promo and rate counters. Save and share capture the girl layout
 * as a bitmap, but only after the storage permission is granted, and onRequestPermissionsResult
 * resumes the pending action.
 */
package com.mellevia.fashiongirlselfie;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class GameActivity extends ParentActivity {
    private InterstitialAd mInterstitialAd;
    AdView mAdView;
    private RelativeLayout FGpromo;

    private String section;
    private RelativeLayout root;
    private RelativeLayout content;
    private LinearLayout menuItems;
    private FrameLayout GirlLayout;
    private LinearLayout itemsList;
    private RelativeLayout ShareBox;
    private ImageView bg;
    private RelativeLayout rewardPopup;
    private AnimationButton rewardWatchButton;
    private RelativeLayout ratePopup;
    private AnimationButton rateButton;
    private int tap_count = 0;
    private int rate_popup_count = 0;
    private int promo_popup_count = 0;

    private RewardedAd rewardedAd;
    /**
     * Counts how often the reward popup opened while no rewarded ad was ready. Once it reaches 2,
     * the next tap on a locked piece restarts ad loading and equips the piece directly.
     */
    private int reward_attempts;
    /**
     * Counts failed loads in the current rewarded-ad load chain. createAndLoadRewardedAd stops
     * loading once it is passed 3 or more.
     */
    private int reward_retries;

    public static int dpToPx(final int dp) {
        // Uses the system display density, so at density 2.0 a value of 100 dp gives 200 px and
        // -100 dp gives -200 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The two request codes let onRequestPermissionsResult tell whether to run writeImage or
     * shareImage once the permission is granted.
     */
    int REQUEST_STORAGE_PERMISSION = 200;
    int REQUEST_SHARE_PERMISSION = 201;

    /**
     * SAVE_AFTER_MOVES, RATE_POPUP_MOVES, AD_AFTER_MOVES and PROMO_POPUP_MOVES are all used as
     * moduli of tap_count in the piece tap handler.
     */
    int SAVE_AFTER_MOVES = 10;

    int RATE_POPUP_MOVES = 13;
    /**
     * Applies only to the tap-driven check. showRatePopup has its own cutoff and returns once the
     * stored count is above 2.
     */
    int RATE_POPUP_MAX_ATTEMPTS = 3;

    int AD_AFTER_MOVES = 5;
    /**
     * Minimum number of whole seconds since lastAdSeenDate before canShowAd allows another
     * interstitial.
     */
    int AD_CAN_SHOW_SECS = 40;

    int PROMO_POPUP_MOVES = 13;
    int PROMO_POPUP_MAX_ATTEMPTS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);

        section = "home";

        root = (RelativeLayout) findViewById(R.id.root);
        content = (RelativeLayout) findViewById(R.id.content);
        menuItems = (LinearLayout) findViewById(R.id.menuitems);
        GirlLayout = (FrameLayout) findViewById(R.id.girlLayout);
        itemsList = (LinearLayout) findViewById(R.id.itemsList);
        ShareBox = (RelativeLayout) findViewById(R.id.shareBox);
        bg = (ImageView) findViewById(R.id.bg);
        rewardPopup = (RelativeLayout) findViewById(R.id.rewardPopup);
        // rewardWatchButton must be bound before the createAndLoadRewardedAd call below, because
        // that method changes the button's alpha straight away.
        rewardWatchButton = (AnimationButton) findViewById(R.id.rewardWatchButton);

        ratePopup = (RelativeLayout) findViewById(R.id.ratePopup);
        rateButton = (AnimationButton) findViewById(R.id.rateButton);

        reward_attempts = 0;
        reward_retries = 0;
        // Starts the first load chain with zero retries. The callbacks later reset or advance
        // reward_attempts and reward_retries.
        rewardedAd = createAndLoadRewardedAd(0);

        SharedPreferences myPrefs = this.getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE);
        // Both counters persist across launches, unlike tap_count.
        rate_popup_count = myPrefs.getInt("rate_popup_count", 0);
        promo_popup_count = myPrefs.getInt("promo_popup_count", 0);

        FGpromo = (RelativeLayout) findViewById(R.id.FGpromoBanner);
        // On launch the banner is shown only while the stored count is 0 or 1. showPromoPopup then
        // increments it, so from the third launch on the banner starts hidden.
        if (promo_popup_count > 1) {
            FGpromo.setVisibility(View.GONE);
        } else {
            showPromoPopup();
        }

        mAdView = findViewById(R.id.adView);

        DisplayMetrics metrics = new DisplayMetrics();
        // The display metrics are in pixels and feed the layout sizes below.
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height =  metrics.heightPixels;
        int width =  metrics.widthPixels;
        int adHeight = height/10;
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        ScrollView scroll = (ScrollView) findViewById(R.id.scrollview);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scroll.getLayoutParams();
        // The vertical menu scroll gets half the screen height, for example 960 px on a 1920 px
        // tall display.
        params.height = height/2;
        scroll.setLayoutParams(params);


        // The offset is a fixed 80/480 share of the screen width plus one pixel, for example 1080
        // px wide gives 180 + 1 = 181. The negative bottom margin then pushes the girl layout that
        // far below its parent's bottom edge.
        int girlHeight = width*80/480;
        girlHeight++;
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) GirlLayout.getLayoutParams();
        params2.bottomMargin  = -girlHeight;
        GirlLayout.setLayoutParams(params2);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        // Loads an ad straight away so the first interstitial can be ready by the fifth equip. The
        // listener below loads the next one after each close.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Remember when the ad was seen, then load the next interstitial.
                SharedPreferences myPrefs = getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putLong("lastAdSeenDate", System.currentTimeMillis());
                editor.apply();
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        final DB db = new DB();
        // Loads the saved data before the first UpdateLook draws the girl and background.
        db.LoadFromDB(getApplicationContext());

        Player.UpdateLook(GirlLayout, true, bg);

        final AnimationButton saveOrShareButton = (AnimationButton) findViewById(R.id.saveOrShareButton);
        saveOrShareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the save/share panel open or closed.
                if(ShareBox.getVisibility() == View.VISIBLE)
                    ShareBox.setVisibility(View.GONE);
                else
                    ShareBox.setVisibility(View.VISIBLE);
            }
        });

        final AnimationButton shareButton = (AnimationButton) findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { share(); }
        });

        final AnimationButton saveButton = (AnimationButton) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        final ImageButton rewardCancelButton = (ImageButton) findViewById(R.id.rewardCancelButton);
        rewardCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rewardPopup.setVisibility(View.GONE);
                // Clearing the listener means a later tap on the watch button does nothing until
                // showRewardPopup sets a new listener for another piece.
                rewardWatchButton.setOnClickListener(null);
            }
        });

        final ImageButton saveCancelButton = (ImageButton) findViewById(R.id.saveCancelButton);
        saveCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShareBox.setVisibility(View.GONE);
            }
        });

        final ImageButton rateCancelButton = (ImageButton) findViewById(R.id.rateCancelButton);
        rateCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ratePopup.setVisibility(View.GONE);
                rateButton.setOnClickListener(null);
            }
        });

        final ImageButton closePromoBtn = (ImageButton) findViewById(R.id.closePromoBtn);
        closePromoBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FGpromo.setVisibility(View.GONE);
            }
        });

        // Tries to launch the promoted app if it is installed. If it is not, it opens the store
        // listing through the market scheme and falls back to the web URL when nothing handles
        // that scheme. The banner is hidden in every case.
        FGpromo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String appPackageName = "com.mellevia.fashiongirl";
                Intent i = getPackageManager().getLaunchIntentForPackage(appPackageName);
                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=" + appPackageName));
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
                FGpromo.setVisibility(View.GONE);
            }
        });

        final AnimationButton scroll_up = (AnimationButton) findViewById(R.id.scroll_up);
        scroll_up.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each arrow press scrolls the menu by 100 dp, converted to pixels for the current
                // density.
                scroll.scrollBy(0, dpToPx(-100));
            }
        });

        final AnimationButton scroll_down = (AnimationButton) findViewById(R.id.scroll_down);
        scroll_down.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scroll.scrollBy(0, dpToPx(100));
            }
        });

        final AnimationButton resetBtn = (AnimationButton) findViewById(R.id.resetBtn);

        resetBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Player.getInstance().resetLook(GirlLayout, true, bg);
            }
        });

        // Only menu children that carry a tag get a listener, and the tag names the categories
        // that child lists.
        for(int m = 0; m < menuItems.getChildCount(); m++) {
            if(menuItems.getChildAt(m).getTag() != null) {
                menuItems.getChildAt(m).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // List eligible pieces and fill them in the #itemsList(s)
                        itemsList.removeAllViews();
                        List<Piece> pieces = new ArrayList<Piece>();

                        String tag = v.getTag().toString();
                        // A tag such as "a:b" lists pieces of category a and then of category b,
                        // in that order, all drawn from the "dressup" group.
                        String[] tags = tag.split(":");

                        Player p = Player.getInstance();

                        for (String atag : tags) {
                            pieces.addAll(p.GetPieces(atag, "dressup"));
                        }

                        for(int i = 0; i < pieces.size(); i++){

                            Resources res = getResources();

                            final Piece piece = pieces.get(i);
                            ImageView img = new ImageView(App.getContext());

                            LayerDrawable ld;

                            if(piece.getPieceID().matches("") && rewardIsLocked(piece.getPieceID())) {

                                Drawable pieceIcon = res.getDrawable(App.getContext().getResources().getIdentifier(piece.getIconID(), "drawable", getPackageName()));

                                Drawable rewardBadge = res.getDrawable(R.drawable.reward_gold);
                                Drawable newBadge = res.getDrawable(R.drawable.newicon);

                                // LayerDrawable draws later array entries on top, so both badges
                                // sit over the piece icon.
                                Drawable[] composites = new Drawable[3];
                                composites[0] = pieceIcon;
                                composites[1] = rewardBadge;
                                composites[2] = newBadge;
                                ld = new LayerDrawable(composites);

                                img.setImageDrawable(ld);
                            }

                           else if(piece.getPieceID().matches("")) {
                                Drawable pieceIcon = res.getDrawable(App.getContext().getResources().getIdentifier(piece.getIconID(), "drawable", getPackageName()));
                                Drawable newBadge = res.getDrawable(R.drawable.newicon);

                                Drawable[] composites = new Drawable[2];
                                composites[0] = pieceIcon;
                                composites[1] = newBadge;
                                ld = new LayerDrawable(composites);

                                img.setImageDrawable(ld);
                            }
                            else
                            if(rewardIsLocked(piece.getPieceID())) {
                                Drawable pieceIcon = res.getDrawable(App.getContext().getResources().getIdentifier(piece.getIconID(), "drawable", getPackageName()));

                                Drawable rewardBadge = res.getDrawable(R.drawable.reward_gold);

                                Drawable[] composites = new Drawable[2];
                                composites[0] = pieceIcon;
                                composites[1] = rewardBadge;
                                ld = new LayerDrawable(composites);

                                img.setImageDrawable(ld);

                            }
                            else {
                                // Pieces with no badge show their drawable directly, looked up by
                                // name at runtime through getIdentifier.
                                img.setImageResource(App.getContext().getResources().getIdentifier(piece.getIconID(), "drawable", getPackageName()));
                            }

                            // The Piece set as the tag is read back by the tap handler and by
                            // onUserEarnedReward. That handler finds this view by comparing tags
                            // by identity.
                            img.setTag(piece);
                            img.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
                            // Each icon is an 80 dp square with 10 dp padding on every side.
                            img.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(80), dpToPx(80)));
                            itemsList.addView(img);
                            img.setOnClickListener(new View.OnClickListener() {
                                                       public void onClick(View v) {
                                                           Piece tappedPiece = (Piece)v.getTag();
                                                           // A locked piece opens the reward popup while fewer
                                                           // than two attempts were made without a ready ad. On
                                                           // the third such tap the branch below resets both
                                                           // counters, starts a fresh load chain, and then
                                                           // equips the piece like any unlocked one.
                                                           if(rewardIsLocked(tappedPiece.getPieceID()) && reward_attempts < 2) {
                                                               showRewardPopup(tappedPiece, v.getTag());
                                                           } else {
                                                                if(rewardIsLocked(tappedPiece.getPieceID()) && reward_attempts >= 2) {
                                                                    reward_attempts = 0;
                                                                    reward_retries = 0;
                                                                    rewardedAd = createAndLoadRewardedAd(reward_retries);
                                                                }



                                                               // tap_count counts only equips, not popup taps, and
                                                               // is not persisted, so it restarts at 0 with each
                                                               // activity instance. With the limits below, taps 5,
                                                               // 10, 15 try an interstitial, taps 13, 26 try the
                                                               // promo and the rate popup, and taps 10, 20 save.
                                                               // Tap 65 hits the ad, promo and rate checks.
                                                               tap_count++;

                                                               if (tap_count % AD_AFTER_MOVES == 0) {

                                                                   // An interstitial shows only when one is loaded and
                                                                   // at least AD_CAN_SHOW_SECS have passed since the
                                                                   // last ad was seen. Otherwise this turn is skipped
                                                                   // until the next multiple of five.
                                                                   if(mInterstitialAd.isLoaded() && canShowAd()) {
                                                                       mInterstitialAd.show();
                                                                   }
                                                               }
                                                               if (tap_count % PROMO_POPUP_MOVES == 0) {
                                                                   // The field compared here was last refreshed from
                                                                   // preferences by showPromoPopup or onCreate.
                                                                   if(promo_popup_count < PROMO_POPUP_MAX_ATTEMPTS) {
                                                                       showPromoPopup();
                                                                   }
                                                               }
                                                               if (tap_count % RATE_POPUP_MOVES == 0) {
                                                                   if(rate_popup_count < RATE_POPUP_MAX_ATTEMPTS) {
                                                                       showRatePopup();
                                                                   }
                                                               }

                                                               // The piece is equipped after the popup checks, so a
                                                               // popup can open in the same tap that changes the
                                                               // look.
                                                               Player.getInstance().AddCloth(GirlLayout, tappedPiece, bg);
                                                               if (tap_count % SAVE_AFTER_MOVES == 0) {
                                                                   // The periodic save is skipped while both look lists
                                                                   // are empty.
                                                                   if(Player.Look.DressupLook.size() != 0 || Player.Look.MakeupLook.size() != 0)
                                                                       new DB().SaveAll(getApplicationContext());
                                                               }
                                                           }

                                                       }
                                                   }
                            );

                        }

                        HorizontalScrollView sv = (HorizontalScrollView)findViewById(R.id.items_scroll);
                        // Each new category starts scrolled to its first icon, and the strip
                        // background becomes half-transparent black.
                        sv.scrollTo(0,0);
                        sv.setBackgroundColor(Color.parseColor("#80000000"));
                    }
                });
            }
        }

        LinearLayout counter = (LinearLayout) findViewById(R.id.saveCnt);
        HorizontalScrollView items_scroll_view = (HorizontalScrollView) findViewById(R.id.items_scroll);
        // A simulated press on the first menu child fills the strip at startup. This works only if
        // that child carries a tag, since untagged children have no listener.
        menuItems.getChildAt(0).performClick();

        // Each bringToFront call raises a view above the ones raised before it, so ratePopup ends
        // on top of the ad banner and the other popups.
        counter.bringToFront();
        scroll.bringToFront();
        scroll_up.bringToFront();
        scroll_down.bringToFront();
        items_scroll_view.bringToFront();
        ShareBox.bringToFront();
        rewardPopup.bringToFront();
        mAdView.bringToFront();
        ratePopup.bringToFront();

    }

    @Override
    public void onBackPressed(){
        // Each back press closes only one open overlay, in this priority order. It leaves the
        // screen only when none of them is visible.
        if(ShareBox.getVisibility() == View.VISIBLE)
            ShareBox.setVisibility(View.GONE);
        else if(rewardPopup.getVisibility() == View.VISIBLE)
            rewardPopup.setVisibility(View.GONE);
        else if(ratePopup.getVisibility() == View.VISIBLE)
            ratePopup.setVisibility(View.GONE);
        else if(FGpromo.getVisibility() == View.VISIBLE)
            FGpromo.setVisibility(View.GONE);
        else {
            content.removeView(findViewById(R.id.adView));
            // Navigates up to the parent activity with no transition animation and then finishes
            // this one.
            NavUtils.navigateUpFromSameTask(this);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();
        App.activityResumed();

        // Redraws the girl and background from Player state every time the activity returns to the
        // foreground.
        Player.UpdateLook(GirlLayout, true, bg);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the look when the activity stops, unless both look lists are empty.
        if(Player.Look.DressupLook.size() != 0 || Player.Look.MakeupLook.size() != 0) {
            DB db = new DB();
            db.SaveAll(getApplicationContext());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_game, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean canShowAd() {
        SharedPreferences myPrefs = this.getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE);

        // When no ad was ever recorded the default is 0, so the time difference is huge and the
        // first check passes.
        Date date = new Date(myPrefs.getLong("lastAdSeenDate", 0));

        long diff = System.currentTimeMillis() - date.getTime();
        // The conversion truncates, so 39.9 seconds counts as 39 and still returns false against a
        // limit of 40.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

        if(seconds >= AD_CAN_SHOW_SECS) {
            return true;
        }

        return false;
    }


    /**
     * Always returns a new RewardedAd object, but it starts loading only while retries is below 3.
     * Until a load succeeds, the watch button is dimmed and the popup shows the failure text.
     */
    public RewardedAd createAndLoadRewardedAd(int retries) {
        RewardedAd rwa = new RewardedAd(this, getString(R.string.reward_ad_unit_id));

        // On the 3 or more case the returned ad is never loaded, so showRewardPopup counts
        // attempts until the tap handler starts a fresh chain with 0.
        if(retries >= 3) {
            return rwa;
        }
        rewardWatchButton.setAlpha(0.5f);
        TextView r_text = (TextView) findViewById(R.id.reward_text);

        r_text.setText(getString(R.string.reward_text_fail));

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {

                // A successful load clears both counters and restores the button and the normal
                // reward text.
                reward_attempts = 0;
                reward_retries = 0;
                rewardWatchButton.setAlpha(1f);
                TextView r_text = (TextView) findViewById(R.id.reward_text);

                r_text.setText(getString(R.string.reward_text));
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError adError) {


                // Each failure schedules another load 10 seconds later with the advanced count. A
                // chain started at 0 therefore makes three load attempts, and the fourth call,
                // with 3, returns without loading.
                reward_retries++;
                // Ad failed to load, schedule rewardedAd to retry after a delay.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rewardedAd = createAndLoadRewardedAd(reward_retries);
                    }
                }, 10000);

                rewardWatchButton.setAlpha(0.5f);
                TextView r_text = (TextView) findViewById(R.id.reward_text);

                r_text.setText(getString(R.string.reward_text_fail));
            }
        };
        // The load runs asynchronously, so the caller gets the object before either callback
        // fires.
        rwa.loadAd(new AdRequest.Builder().build(), adLoadCallback);

        return rwa;
    }

    /**
     * Opens the reward popup for the tapped piece and wires the watch button to show the rewarded
     * ad. The ad's callbacks equip and unlock the piece once the reward is earned.
     */
    public void showRewardPopup(final Piece item, final Object tag) {
        if (rewardPopup.getVisibility() == View.VISIBLE)
            rewardPopup.setVisibility(View.GONE);

        rewardPopup.setVisibility(View.VISIBLE);

        // Each tap while the rewarded ad (loaded from onCreate on) is not ready counts an attempt
        if(rewardedAd == null || !rewardedAd.isLoaded()) {
            reward_attempts++;
        }
        else {
            // A ready ad clears the count of attempts made without one.
            reward_attempts = 0;
        }

        // Replaces any listener from an earlier popup. If the ad is not loaded when the button is
        // tapped, the tap does nothing.
        rewardWatchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(rewardedAd != null && rewardedAd.isLoaded()) {
                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            // Ad opened.
                            SharedPreferences myPrefs = getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE);
                            SharedPreferences.Editor editor = myPrefs.edit();
                            // Recording the time here makes canShowAd hold back interstitials for
                            // the next AD_CAN_SHOW_SECS.
                            editor.putLong("lastAdSeenDate", System.currentTimeMillis());
                            editor.apply();
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            // A shown ad cannot be reused, so closing it starts a fresh load chain
                            // with zero retries and hides the popup.
                            rewardedAd = createAndLoadRewardedAd(0);
                            rewardPopup.setVisibility(View.GONE);
                            SharedPreferences myPrefs = getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE);
                            SharedPreferences.Editor editor = myPrefs.edit();
                            editor.putLong("lastAdSeenDate", System.currentTimeMillis());
                            editor.apply();
                            // Ad closed.
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem reward) {
                            int size_x = itemsList.getChildCount();
                            for(int si = 0; si < size_x; si++){
                                ImageView imgview = (ImageView)itemsList.getChildAt(si);
                                // The tag is the same Piece object stored on the icon, so an
                                // identity comparison finds that view. Its layered badge drawable
                                // is replaced by the plain icon.
                                if(imgview.getTag() == tag) {
                                    imgview.setImageDrawable(null);
                                    imgview.setImageResource(App.getContext().getResources().getIdentifier(item.getIconID(), "drawable", getPackageName()));
                                }
                            }

                            Piece piece = (Piece) tag;
                            Player.getInstance().AddCloth(GirlLayout, piece, bg);
                            // Unlocking stores false for the piece ID, so rewardIsLocked returns
                            // false from then on and later taps equip the piece directly.
                            rewardUnlockItem(item.getPieceID());
                            // User earned reward.
                        }

                        @Override
                        public void onRewardedAdFailedToShow(AdError adError) {
                            // Ad failed to display
                        }
                    };
                    rewardedAd.show(GameActivity.this, adCallback);
                }
            }
        });
    }

    public void showPromoPopup() {
        SharedPreferences myPrefs = this.getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE);
        // Rereads the stored count, so calls from onCreate and from the tap handler share one
        // counter.
        promo_popup_count = myPrefs.getInt("promo_popup_count", 0);
        // The persisted count grows by one on each show, and showing stops once it exceeds
        // PROMO_POPUP_MAX_ATTEMPTS.
        if (promo_popup_count > PROMO_POPUP_MAX_ATTEMPTS) return;
        if (FGpromo.getVisibility() == View.VISIBLE)
            FGpromo.setVisibility(View.GONE);

        FGpromo.setVisibility(View.VISIBLE);
        // The count grows even if the banner was already visible when this was called.
        promo_popup_count++;
        SharedPreferences.Editor editor = myPrefs.edit();
            editor.putInt("promo_popup_count", promo_popup_count);
            editor.apply();

    }


    public void showRatePopup() {
        SharedPreferences myPrefs = this.getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE);
        rate_popup_count = myPrefs.getInt("rate_popup_count", 0);
        // Shows happen only while the stored count is 0, 1 or 2, and each show adds one.
        if(rate_popup_count > 2) return;
        if(ratePopup.getVisibility() == View.VISIBLE)
            ratePopup.setVisibility(View.GONE);

        ratePopup.setVisibility(View.VISIBLE);
        rate_popup_count++;
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putInt("rate_popup_count", rate_popup_count);
        editor.apply();

        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Opens the store page for this app's own package through the market scheme.
                    // If no app handles that scheme, it falls back to the web URL.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }

                // Storing 10 keeps the count above 2 and above RATE_POPUP_MAX_ATTEMPTS, so the
                // popup never shows again after the user taps rate.
                rate_popup_count = 10;
                SharedPreferences myPrefs = getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putInt("rate_popup_count", rate_popup_count);
                editor.apply();

                ratePopup.setVisibility(View.GONE);
                rateButton.setOnClickListener(null);
            }
        });
    }

    private void rewardUnlockItem(String pieceID) {
        SharedPreferences myPrefs = this.getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE);
        // When the key is absent, the default is an empty map serialized to JSON, so the parse
        // below still gives a map.
        String hash = myPrefs.getString("reward_items", (new Gson().toJson(new HashMap<String, Boolean>())));
        TypeToken<HashMap<String, Boolean>> token = new TypeToken<HashMap<String, Boolean>>() {};
        HashMap<String, Boolean> hashMap = new Gson().fromJson(hash, token.getType());
        // Marks the piece as unlocked and rewrites the whole map under the same key.
        hashMap.put(pieceID, false);

        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString("reward_items", (new Gson().toJson(hashMap)));
        editor.apply();
    }

    private boolean rewardIsLocked(String pieceID) {
        SharedPreferences myPrefs = this.getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE);
        String hash = myPrefs.getString("reward_items", (new Gson().toJson(new HashMap<String, Boolean>())));
        TypeToken<HashMap<String, Boolean>> token = new TypeToken<HashMap<String, Boolean>>() {};
        HashMap<String, Boolean> hashMap = new Gson().fromJson(hash, token.getType());
        // A piece counts as locked only when the map holds true for its ID. A missing ID or a
        // stored false means unlocked.
        if(hashMap.containsKey(pieceID) && hashMap.get(pieceID) == Boolean.TRUE) {
            return true;
        }
        return false;
    }

    public void save() {
        // Without the permission this only asks for it. writeImage then runs from
        // onRequestPermissionsResult after the user grants it.
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionState != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions( this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
        else {
            writeImage();
        }
    }

    public void writeImage() {
        // A fixed background is set before capture so the bitmap has a backdrop. The end of this
        // method sets it back to transparent.
        GirlLayout.setBackgroundResource(R.drawable.backgrounds01sv);
        GirlLayout.setDrawingCacheEnabled(true);
        GirlLayout.buildDrawingCache();
        Bitmap screenCapture = GirlLayout.getDrawingCache();

        // Drops the bottom 80/800 of the height, so a 1000 px tall layout gives a cut of 100 and
        // keeps the top 900 rows.
        int cut = GirlLayout.getHeight()*80/800;
        cut = GirlLayout.getHeight() - cut;
        Bitmap croppedCapture = Bitmap.createBitmap(screenCapture, 0, 0, GirlLayout.getWidth(), cut);


        Random rand = new Random();

        // The file name uses a random number from 0 to 9999, so two saves can get the same name.
        // The toast appears only when insertImage returns a non-null result.
        if (CapturePhotoUtils.insertImage(App.getContext().getContentResolver(), croppedCapture, "FG-" + rand.nextInt(10000) + ".png", " Fashion Girl Selfie") != null) {
            Toast toast = Toast.makeText(App.getContext(), "Image Saved To Gallery", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }

        // The share box is hidden and the drawing cache turned off whether or not the insert
        // succeeded.
        findViewById(R.id.shareBox).setVisibility(View.GONE);
        GirlLayout.setDrawingCacheEnabled(false);
        GirlLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    public void share() {

        // Follows the same permission pattern as save, with its own request code so that the grant
        // resumes sharing.
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionState != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions( this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_SHARE_PERMISSION);
        }
        else {
           shareImage();
        }
    }

    public void shareImage() {
        GirlLayout.setBackgroundResource(R.drawable.backgrounds01sv);
        GirlLayout.setDrawingCacheEnabled(true);
        GirlLayout.buildDrawingCache();
        Bitmap screenCapture = GirlLayout.getDrawingCache();

        int cut = GirlLayout.getHeight()*80/800;
        cut = GirlLayout.getHeight() - cut;
        // Uses the same crop as writeImage, which removes the bottom tenth of the layout.
        Bitmap croppedCapture = Bitmap.createBitmap(screenCapture, 0, 0, GirlLayout.getWidth(), cut);

        // The bitmap is written to a fixed file name, so each share overwrites the previous image.
        boolean saved = saveImageToInternalStorage(croppedCapture);

        if(saved) {
            File imagePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/Fashion Girl Selfie/");
            File newFile = new File(imagePath, "girl.png");

            Intent i=new Intent(android.content.Intent.ACTION_SEND);
            i.setType("image/png");
            // The file is exposed through FileProvider under this authority. The authority must
            // match a provider declared for the app.
            Uri contentUri = FileProvider.getUriForFile(this, "com.mellevia.fashiongirlselfie.provider", newFile);
            i.putExtra(Intent.EXTRA_STREAM, contentUri);
            i.putExtra(android.content.Intent.EXTRA_TEXT, "My new Look");
            i.putExtra(Intent.EXTRA_TITLE, "My new Look");
            // The chooser lets the user pick the target app. If the write failed, no intent is
            // sent, but the background and cache are still reset below.
            startActivity(Intent.createChooser(i, "Share image using"));
            overridePendingTransition(0,0);
        }
        GirlLayout.setDrawingCacheEnabled(false);
        GirlLayout.setBackgroundColor(Color.TRANSPARENT);

    }


    private boolean saveImageToInternalStorage(Bitmap image) {
        boolean ret = false;
        // The directory sits under the external storage root, and mkdirs creates it if it is
        // missing.
        File imagePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Fashion Girl Selfie/");
        imagePath.mkdirs();

        File newFile = new File(imagePath, "girl.png");

        // Any earlier file with the same name is deleted before the new one is written.
        if(newFile.exists())
            newFile.delete();

        try {
            // Returns true only when opening, compressing, flushing and closing the stream throw
            // no exception. Any exception is printed and false is returned.
            FileOutputStream fos = new FileOutputStream(newFile);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            ret = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Ignores request codes other than the two storage requests.
        if (requestCode == REQUEST_STORAGE_PERMISSION || requestCode == REQUEST_SHARE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On a grant it runs the action that triggered the request, chosen by the request
                // code.
                if (requestCode == REQUEST_SHARE_PERMISSION) shareImage(); else writeImage();

            }
            else  if (grantResults.length == 0
                    || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // If the system still allows a rationale, an explanation dialog is shown whose OK
                // button asks again with the same request code. If not, the user is sent toward
                // the app settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("The storage permission is required to save the image.")
                            .setTitle("Permission Required");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions( GameActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    AlertDialog dialog = builder.show();
                } else {
                    displayNeverAskAgainDialog();
                }
            }
        }
    }

    /**
     * Shown when the system will no longer show the permission prompt. OK opens this app's details
     * page in system settings, where the permission can be enabled by hand.
     */
    private void displayNeverAskAgainDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The storage permission is required to save the image. Please enable the permission through the Settings screen.")
                .setTitle("Permission Required");
        // The dialog cannot be dismissed by tapping outside it, so the user must press OK or
        // Cancel.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              Intent intent = new Intent();
              intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              Uri uri = Uri.fromParts("package", getPackageName(), null);
              intent.setData(uri);
              startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.show();
    }

}
