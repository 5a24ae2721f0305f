/*
 * Robolectric tests that drive GameActivity the way a user does: they launch MainActivity, click
 * Play, then click menu entries, item icons and buttons. They check the results in the views, in
 * the "myPref" preferences and in Player.Look. The helpers find views by id, read the listed
 * pieces from the item tags, and count the girl's layers. Rewarded ads go through RewardedAd's
 * static failLoads and loads fields, and loads only finish when the main looper is idled.
 */
package com.mellevia.fashiongirlselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    @Before
    public void resetAds() {
        // RewardedAd keeps these in static fields, so a test that sets failLoads or counts loads
        // would otherwise carry them into the next test.
        RewardedAd.failLoads = false;
        RewardedAd.loads = 0;
    }

    /** Starts the app as its users do: the launcher activity, then its Play button. */
    private GameActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher stops being MainActivity, so each test starts from the
        // real entry point.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        home.findViewById(R.id.playButton).performClick();
        // The Play click only records the intent on the shadow; building GameActivity from that
        // recorded intent and running setup (create, start, resume) is what actually opens it.
        controller = Robolectric.buildActivity(GameActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idle();
        // The activity is stored in game so the view helpers read the newest screen after each
        // restart.
        return game = controller.get();
    }

    private static void idle() {
        // Runs every task already posted to the main looper, such as the ad loads, which finish
        // only through a posted runnable.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPref", Context.MODE_PRIVATE);
    }

    private View view(int id) {
        return game.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /**
     * Menu entries by position: the tests use 1 for tops and skirts together and 3 for
     * backgrounds.
     */
    private void menu(int index) {
        ((ViewGroup) view(R.id.menuitems)).getChildAt(index).performClick();
    }

    private ImageView item(int index) {
        return (ImageView) ((ViewGroup) view(R.id.itemsList)).getChildAt(index);
    }

    private String listed() {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view(R.id.itemsList)).getChildCount(); i++) {
            // Each item's tag is its Piece, so the string lists piece ids in the order they are
            // shown.
            ids.append(((Piece) item(i).getTag()).getPieceID()).append(' ');
        }
        return ids.toString().trim();
    }

    private String worn(String category) {
        // Reads only dress-up pieces; asking for a make-up category returns null.
        Piece piece = Player.Look.DressupLook.get(category);
        return piece == null ? null : piece.getPieceID();
    }

    private int layers() {
        // The bare girl is one layer, and each worn piece other than a background adds one, so 2
        // means one piece is worn.
        return ((FrameLayout) view(R.id.girlLayout)).getChildCount();
    }

    private void tapTimes(int index, int times) {
        for (int i = 0; i < times; i++) {
            item(index).performClick();
        }
    }

    @Test
    public void startOpensGameWithBareGirlFirstCategoryBannerAndPromo() {
        start();
        assertEquals("hair01 hair02", listed());
        assertEquals(1, layers());
        // The banner ends in "resumed", which shows that resuming the screen resumed the ad view.
        assertEquals("resumed", ((AdView) view(R.id.adView)).state);
        assertEquals(View.VISIBLE, view(R.id.FGpromoBanner).getVisibility());
    }

    @Test
    public void menuListsJoinedCategoriesWithRewardBadgeAndScrolls() {
        start();
        menu(1);
        // Tops and skirts share one list, in catalogue order.
        assertEquals("top01 top02 skirt01 skirt02", listed());
        assertFalse(item(0).getDrawable() instanceof LayerDrawable);
        // A locked reward piece's icon is a two-layer LayerDrawable (the icon with a badge), while
        // a free piece's icon is a plain drawable.
        assertEquals(2, ((LayerDrawable) item(1).getDrawable()).getNumberOfLayers());

        click(R.id.scroll_down);
        // One scroll_down click scrolls 100 dp, converted through dpToPx; scroll_up goes back to
        // 0.
        assertEquals(GameActivity.dpToPx(100), view(R.id.scrollview).getScrollY());
        click(R.id.scroll_up);
        assertEquals(0, view(R.id.scrollview).getScrollY());
    }

    @Test
    public void equipReplacesSameCategoryAndBackgroundGoesToBg() {
        start();
        item(0).performClick();
        item(1).performClick();
        assertEquals("hair02", worn("hair"));
        // hair02 replaces hair01 in the same hair category, so there are 2 layers, not 3.
        assertEquals(2, layers());

        menu(3);
        item(0).performClick();
        assertNotNull(((ImageView) view(R.id.bg)).getDrawable());
        // A background is shown on bg rather than as a layer, so the count stays at 2.
        assertEquals(2, layers());
    }

    @Test
    public void everyFifthEquipShowsInterstitialAndEveryTenthSaves() {
        start();
        // Equipping the same piece still counts: after 4 equips no interstitial has run, the 5th
        // shows one and stores lastAdSeenDate, and only the 10th saves the look.
        tapTimes(0, 4);
        assertFalse(prefs().contains("lastAdSeenDate"));
        tapTimes(0, 1);
        assertTrue(prefs().contains("lastAdSeenDate"));
        assertFalse(prefs().contains("dressup_look"));
        tapTimes(0, 5);
        assertTrue(prefs().getString("dressup_look", "").contains("hair01"));
    }

    @Test
    public void canShowAdWaitsFortySecondsAfterAnAd() {
        start();
        prefs().edit().putLong("lastAdSeenDate", System.currentTimeMillis() - 39_000).apply();
        // 39 s since the last ad is too soon and 40 s is enough, which pins the wait to the
        // forty-second boundary.
        assertFalse(game.canShowAd());
        prefs().edit().putLong("lastAdSeenDate", System.currentTimeMillis() - 40_000).apply();
        assertTrue(game.canShowAd());
    }

    @Test
    public void resetTakesEveryPieceOff() {
        start();
        item(0).performClick();
        menu(3);
        item(0).performClick();
        click(R.id.resetBtn);
        assertTrue(Player.Look.DressupLook.isEmpty());
        assertEquals(1, layers());
        // Reset takes off both the hair layer and the bg image.
        assertNull(((ImageView) view(R.id.bg)).getDrawable());
    }

    @Test
    public void lookIsSavedOnStopAndShownOnNextStartButEmptyLookIsNotSaved() {
        start();
        item(1).performClick();
        // Stopping the screen saves the look, and the next start() builds a fresh GameActivity
        // that draws it again.
        controller.pause().stop();
        start();
        assertEquals("hair02", worn("hair"));
        assertEquals(2, layers());

        click(R.id.resetBtn);
        controller.pause().stop();
        start();
        // An empty look is not saved on stop, so the earlier hair02 comes back on restart.
        assertEquals("hair02", worn("hair"));
    }

    @Test
    public void watchingRewardedAdUnlocksPieceForGood() {
        start();
        // A true value marks top02 as locked from the first start, as DB.LoadFromDB seeds it.
        assertTrue(prefs().getString("reward_items", "").contains("\"top02\":true"));
        menu(1);
        item(1).performClick();
        assertEquals(View.VISIBLE, view(R.id.rewardPopup).getVisibility());
        assertEquals(game.getString(R.string.reward_text), ((TextView) view(R.id.reward_text)).getText().toString());

        // The shown ad runs its opened, reward and closed callbacks at once, so the piece is worn,
        // its badge is gone and the popup has closed before the asserts; loads is 2 because
        // another ad is requested after the first one is used up.
        click(R.id.rewardWatchButton);
        assertEquals("top02", worn("tops"));
        assertFalse(item(1).getDrawable() instanceof LayerDrawable);
        assertEquals(View.GONE, view(R.id.rewardPopup).getVisibility());
        assertEquals(2, RewardedAd.loads);

        controller.pause().stop();
        start();
        // The unlock is stored as false and survives a restart, so tapping top02 again equips it
        // without the popup.
        assertTrue(prefs().getString("reward_items", "").contains("\"top02\":false"));
        menu(1);
        item(1).performClick();
        assertEquals(View.GONE, view(R.id.rewardPopup).getVisibility());
    }

    @Test
    public void rewardCancelClosesPopup() {
        start();
        menu(1);
        item(1).performClick();
        click(R.id.rewardCancelButton);
        assertEquals(View.GONE, view(R.id.rewardPopup).getVisibility());
    }

    @Test
    public void thirdTapWithNoAdEquipsAndFailedLoadsRetryThreeTimesAtMost() {
        RewardedAd.failLoads = true;
        start();
        // While every load fails, the watch button is dimmed to half alpha and the fail text is
        // shown.
        assertEquals(0.5f, view(R.id.rewardWatchButton).getAlpha(), 0f);
        assertEquals(game.getString(R.string.reward_text_fail), ((TextView) view(R.id.reward_text)).getText().toString());
        // Four 10-second idles give 40 s of looper time for retries, yet loads stops at 3.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        assertEquals(3, RewardedAd.loads);

        menu(1);
        // With no ad available, the first two taps on the locked top02 leave it off, and the third
        // tap equips it anyway.
        tapTimes(1, 2);
        assertEquals(null, worn("tops"));
        RewardedAd.failLoads = false;
        tapTimes(1, 1);
        assertEquals("top02", worn("tops"));
        idle();
        // Once failLoads is cleared, idling runs a fourth load that succeeds and brings the button
        // back to full alpha.
        assertEquals(4, RewardedAd.loads);
        assertEquals(1f, view(R.id.rewardWatchButton).getAlpha(), 0f);
    }

    @Test
    public void bannerPausesAndIsDestroyedWithTheScreen() {
        start();
        AdView banner = (AdView) view(R.id.adView);
        controller.pause();
        assertEquals("paused", banner.state);
        controller.stop().destroy();
        // Stopping and destroying the screen reaches the banner's destroy.
        assertEquals("destroyed", banner.state);
    }

    @Test
    public void saveWritesCroppedGirlToGallery() {
        // Granting the permission before start lets save write at once, with no permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        click(R.id.saveOrShareButton);
        assertEquals(View.VISIBLE, view(R.id.shareBox).getVisibility());
        click(R.id.saveButton);
        assertEquals("Image Saved To Gallery", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.shareBox).getVisibility());
        // A null bitmap makes insertImage fail inside its try, so it returns null.
        assertNull(CapturePhotoUtils.insertImage(game.getContentResolver(), null, "FG-1.png", "none"));
    }

    @Test
    public void shareWritesCroppedGirlAndStartsChooser() {
        start();
        click(R.id.shareButton);
        // Without the grant, share first requests the permission; the shadow records that request
        // as a started activity, which is cleared here.
        shadowOf(game).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // A granted answer continues the share and opens a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(game).getNextStartedActivity().getAction());

        click(R.id.shareButton);
        File girl = new File(Environment.getExternalStorageDirectory(), "Fashion Girl Selfie/girl.png");
        int height = view(R.id.girlLayout).getHeight();
        // The shared PNG is the girl layout with 80/800 of its height cut off: a height of 800 px
        // gives 720.
        assertEquals(height - height * 80 / 800, BitmapFactory.decodeFile(girl.getPath()).getHeight());

        Intent chooser = shadowOf(game).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The stream is a content uri under the app's provider authority, not a file path.
        assertEquals("com.mellevia.fashiongirlselfie.provider", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    /** Answers the pending permission request the way the system does. */
    private void answerPermission(int result) {
        // Builds the result the system's permission screen would return, for the one permission
        // and the given result code.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Sent under the "@android:requestPermissions:" key with the last request's code, so the
        // activity's onRequestPermissionsResult receives it.
        shadowOf(game).internalCallDispatchActivityResult("@android:requestPermissions:", shadowOf(game).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
    }

    private Intent okInLatestDialog() {
        // Clicks OK on the newest dialog, runs what it posted, and returns the activity that OK
        // started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void refusedPermissionShowsRationaleOrSettingsDialog() {
        start();
        click(R.id.saveButton);
        // Save without a grant requests WRITE_EXTERNAL_STORAGE, and the recorded request intent is
        // then cleared.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(game).getNextStartedActivity();

        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A denial while a rationale should be shown gives a dialog whose OK asks for the
        // permission again.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, okInLatestDialog().getAction());

        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        answerPermission(PackageManager.PERMISSION_DENIED);
        Intent settings = okInLatestDialog();
        // A denial with no rationale gives a dialog whose OK opens this app's details settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.mellevia.fashiongirlselfie", settings.getDataString());

        answerPermission(PackageManager.PERMISSION_GRANTED);
        // A grant that arrives later still finishes the pending save.
        assertEquals("Image Saved To Gallery", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promoShowsOnFirstTwoStartsAndEveryThirteenthEquipUnderItsLimit() {
        start();
        click(R.id.closePromoBtn);
        // The promo shows on the first start, and its close button hides it.
        assertEquals(View.GONE, view(R.id.FGpromoBanner).getVisibility());
        start();
        assertEquals(View.VISIBLE, view(R.id.FGpromoBanner).getVisibility());
        view(R.id.FGpromoBanner).performClick();
        // Clicking the promo opens its store page and hides it.
        assertEquals("market://details?id=com.mellevia.fashiongirl", shadowOf(game).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, view(R.id.FGpromoBanner).getVisibility());

        start();
        // From the third start the promo no longer shows at start, but the 13th equip brings it
        // back.
        assertEquals(View.GONE, view(R.id.FGpromoBanner).getVisibility());
        tapTimes(0, 13);
        assertEquals(View.VISIBLE, view(R.id.FGpromoBanner).getVisibility());
        prefs().edit().putInt("promo_popup_count", 5).apply();
        start();
        tapTimes(0, 13);
        // Once promo_popup_count is set to 5, the 13th equip no longer shows the promo.
        assertEquals(View.GONE, view(R.id.FGpromoBanner).getVisibility());
    }

    @Test
    public void ratePopupShowsOnThirteenthEquipAndRateOpensStorePageOnce() {
        start();
        tapTimes(0, 13);
        // The rate popup shows on the 13th equip, and after cancel it shows again on the 26th.
        assertEquals(View.VISIBLE, view(R.id.ratePopup).getVisibility());
        click(R.id.rateCancelButton);
        assertEquals(View.GONE, view(R.id.ratePopup).getVisibility());

        tapTimes(0, 13);
        // With checkActivities on, starting an intent that nothing resolves fails; only the web
        // page is made resolvable, and the rate button's started intent carries that page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.mellevia.fashiongirlselfie"));
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        click(R.id.rateButton);
        assertEquals(web.getData(), shadowOf(game).getNextStartedActivity().getData());
        assertEquals(View.GONE, view(R.id.ratePopup).getVisibility());

        tapTimes(0, 13);
        // After rating, a further 13 equips show no rate popup.
        assertEquals(View.GONE, view(R.id.ratePopup).getVisibility());
    }

    @Test
    public void backClosesOneOverlayPerPressThenLeavesForHome() {
        start();
        click(R.id.saveOrShareButton);
        menu(1);
        item(1).performClick();
        tapTimes(0, 13);
        // The order in which each back press closes one open overlay, newest-priority first.
        int[] order = {R.id.shareBox, R.id.rewardPopup, R.id.ratePopup, R.id.FGpromoBanner};
        for (int id : order) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
            game.onBackPressed();
            assertEquals(View.GONE, view(id).getVisibility());
        }
        assertFalse(game.isFinishing());
        game.onBackPressed();
        // With no overlay left, back finishes the screen, and MainActivity is its declared parent.
        assertTrue(game.isFinishing());
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(game).getComponent().getClassName());
    }

    @Test
    public void optionsMenuHasSettings() {
        start();
        RoboMenu menu = new RoboMenu(game);
        assertTrue(game.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        // Selecting the settings item reports that it was handled.
        assertTrue(game.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
