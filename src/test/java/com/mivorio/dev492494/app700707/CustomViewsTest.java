/*
 * Checks several custom views and helpers one at a time under Robolectric, building each with just
 * the XML attributes a test needs. attrs turns alternating attribute ids and string values into an
 * AttributeSet, so each test can vary one attribute while the others keep their defaults. Some
 * results are read from private fields through reflection. InterstitialHelperBase keeps static
 * state, so resetReceiver clears it after each test and no test sees another's receiver or paused
 * item.
 */
package com.mivorio.dev492494.app700707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Takes attribute ids and values as alternating arguments, the id as a decimal string; an odd
     * count would read past the array's end.
     */
    private static AttributeSet attrs(String... pairs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < pairs.length; i += 2)
            builder.addAttribute(Integer.parseInt(pairs[i]), pairs[i + 1]);
        return builder.build();
    }

    /**
     * Turns an attribute resource id into the decimal string that attrs expects.
     */
    private static String id(int attr) {
        return String.valueOf(attr);
    }

    @After
    public void resetReceiver() {
        InterstitialHelperBase.unregisterStateReceiver(RuntimeEnvironment.getApplication());
        InterstitialHelperBase.pausedItem = null;
        InterstitialHelperBase.awaitingPausedItem = false;
    }

    @Test
    public void slidingPanelTakesItsDurationOr300AndLoadsTheFade() {
        // With no duration attribute the panel falls back to 300 ms.
        SlidingPanel plain = new SlidingPanel(context, attrs());
        assertEquals(300, (int)ReflectionHelpers.getField(plain, "duration"));
        assertTrue(ReflectionHelpers.getField(plain, "fadeAnimation") instanceof AlphaAnimation);
    }

    @Test
    public void slidingPanelHidesAfterItsFadeAndStaysHiddenThroughSavedState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 450 ms duration; the panel is set as the activity content so the fade runs in a
        // window.
        SlidingPanel panel = new SlidingPanel(activity, attrs(id(R.attr.duration), "450"));
        panel.setId(R.id.music_controls);
        activity.setContentView(panel);
        long start = SystemClock.uptimeMillis();
        // hide starts the fade but leaves the panel visible until the fade ends.
        panel.hide();
        assertEquals("the fade is showing", View.VISIBLE, panel.getVisibility());
        // Robolectric moves the clock on by a frame with each animation frame
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
        long took = SystemClock.uptimeMillis() - start;
        // The fade must take its 450 ms, with under 100 ms more allowed for frame steps.
        assertTrue("faded over " + took + " ms", took >= 450 && took < 550);

        SparseArray<Parcelable> saved = new SparseArray<>();
        // Saving and restoring into a new panel with the same id mimics a rotation; the hidden
        // state comes back even though the new panel has default attributes.
        panel.saveHierarchyState(saved);
        SlidingPanel rotated = new SlidingPanel(activity, attrs());
        rotated.setId(R.id.music_controls);
        rotated.restoreHierarchyState(saved);
        assertEquals(View.GONE, rotated.getVisibility());
        rotated.show();
        assertEquals(View.VISIBLE, rotated.getVisibility());
    }

    @Test
    public void tintableImageViewTintsWithAColour() {
        // #ff00ff00 is opaque green, applied with SRC_IN so only the pixels the image draws take
        // the colour.
        TintableImageView view = new TintableImageView(context, attrs(id(R.attr.tint), "#ff00ff00"));
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void tintableImageViewFollowsThePressedStateOfAColourStateList() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // White, black while pressed (in a focused window).
        TintableImageView view = new TintableImageView(controller.get(),
                attrs(id(R.attr.tint), "@android:color/primary_text_dark"));
        controller.get().setContentView(view);
        controller.windowFocusChanged(true);
        assertTrue(view.hasWindowFocus());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Pressing switches the filter to the pressed colour and releasing switches it back, so
        // the view applies the tint again on each state change.
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(false);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /**
     * Gives the view an image of the given intrinsic size, 10 px horizontal and 5 px vertical
     * padding, then measures with the given width mode and an AT_MOST height.
     */
    private static AspectRatioImageView measured(AspectRatioImageView view, int width, int height,
            int intrinsicWidth, int intrinsicHeight, int widthMode) {
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(intrinsicWidth);
        image.setIntrinsicHeight(intrinsicHeight);
        view.setImageDrawable(image);
        view.setPadding(10, 5, 10, 5);
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewWithBothFlagsFitsTheImageInsideTheBounds() {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs(id(R.attr.adjust), "width|parent"));
        // 300x200 inside the padding, 100x100 image: scales 3 and 2, the smaller wins.
        measured(view, 320, 210, 100, 100, MeasureSpec.AT_MOST);
        // The image scaled by 2 to 200x200, plus 20 px of horizontal and 10 px of vertical
        // padding, gives 220x210.
        assertEquals(220, view.getMeasuredWidth());
        assertEquals(210, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithWidthFlagTakesTheHeightFromTheRatio() {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs(id(R.attr.adjust), "width"));
        // With only the width flag and an EXACTLY width of 320, content width 300 and the 2:1
        // image give a height of 150, plus 10 padding: 160.
        measured(view, 320, 1000, 100, 50, MeasureSpec.EXACTLY);
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewClampsToTheNamedAncestorTimesItsRatios() {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs(id(R.attr.adjust), "width|parent",
                id(R.attr.parentId), "@id/recycler", id(R.attr.widthRatio), "0.3"));
        // The named ancestor sits above a plain LinearLayout, so the lookup has to go past the
        // direct parent to find it.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        LinearLayout parent = new LinearLayout(context);
        ancestor.addView(parent);
        parent.addView(view);
        // Width limit 400 * 0.3 - 20 = 100 instead of 300: the 100x100 image stays 100x100.
        measured(view, 320, 210, 100, 100, MeasureSpec.AT_MOST);
        // The 100x100 image fits the 100 px limit unscaled, so the padding alone makes it 120x110.
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(110, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWhoseParentIdNamesNoAncestorKeepsItsBounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is the activity content and no ancestor carries the recycler id, so no ratio
        // clamp applies and the result matches the plain 220x210 case.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs(id(R.attr.adjust), "width|parent",
                id(R.attr.parentId), "@id/recycler", id(R.attr.widthRatio), "0.3"));
        activity.setContentView(view);
        measured(view, 320, 210, 100, 100, MeasureSpec.AT_MOST);
        assertEquals(220, view.getMeasuredWidth());
        assertEquals(210, view.getMeasuredHeight());
    }

    @Test
    public void glideConfigurationPrefersArgb8888() {
        Glide glide = Glide.get(context);
        // Glide.get builds Glide with the app's configuration; the decode format is then read from
        // a private field.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void preferencesFragmentStartsInAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow adds the fragment at once, so it is attached and, as the activity is already
        // resumed, resumed too.
        activity.getFragmentManager().beginTransaction().add(fragment, "prefs").commitNow();
        assertTrue(fragment.isAdded());
        assertTrue(fragment.isResumed());
        assertSame(activity, fragment.getActivity());
    }

    /**
     * Broadcasts a STATE_CHANGED intent with state Paused and the given item, then idles so
     * registered receivers run before the caller checks.
     */
    private static void sendPaused(AudioItem item) {
        Intent intent = new Intent("com.mivorio.dev492494.app700707.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev492494.app700707.extra.STATE", "Paused");
        intent.putExtra("com.mivorio.dev492494.app700707.extra.CURRENT_ITEM", item);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stateReceiverKeepsThePausedItemOnlyWhenAwaitingIt() {
        // While awaitingPausedItem is unset, a paused broadcast is ignored and pausedItem stays
        // null.
        InterstitialHelperBase.registerStateReceiver(RuntimeEnvironment.getApplication());
        sendPaused(new AudioItem("bell.wav", "Bell", "", AudioItem.Source.ASSET));
        assertNull(InterstitialHelperBase.pausedItem);

        // Once awaiting, the next paused broadcast stores its item and clears the flag, so one
        // request takes one item.
        InterstitialHelperBase.awaitingPausedItem = true;
        sendPaused(new AudioItem("chime.wav", "Chime", "", AudioItem.Source.ASSET));
        assertEquals("Chime", InterstitialHelperBase.pausedItem.title);
        assertEquals("chime.wav", InterstitialHelperBase.pausedItem.url);
        assertTrue(!InterstitialHelperBase.awaitingPausedItem);
    }

    /** An interstitial whose ad is loaded (READY) and shows in any activity, until it closes. */
    private static class LoadedAd extends InterstitialHelperBase {
        /**
         * Starts as READY; the test moves it to CLOSING before reporting the close.
         */
        int state = AdState.READY;

        @Override protected int getAdState() { return state; }
        @Override protected boolean canShowIn(Activity activity) { return true; }
        @Override protected boolean isLoaded() { return state == AdState.READY; }
        @Override protected boolean showIn(Activity activity) { return true; }
    }

    @Test
    public void actionAfterALoadedAdWaitsUntilTheAdCloses() {
        LoadedAd ad = new LoadedAd();
        int[] runs = { 0 };
        // showAd returns true for a shown ad and holds the action instead of running it.
        assertTrue(ad.showAd(new Activity(), () -> runs[0]++));
        assertEquals("the ad is showing", 0, runs[0]);
        ad.state = AdState.CLOSING;
        // The action runs once the ad reports it has closed, not when it was shown.
        ad.onAdClosed();
        assertEquals(1, runs[0]);
    }
}
