/*
 * Checks two unrelated views under Robolectric. The privacy policy activity is built, and its
 * WebView's settings, last loaded page and spinner are read through the WebView shadow. The
 * client's callbacks are then called by hand to play out page loads. The foreground layout is made
 * from attributes built in code, then measured, laid out and drawn into a bitmap through the
 * shared layout and bitmap fields, so each check reads the foreground's bounds and the pixels of
 * the latest drawing.
 */
package com.sms.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.internal.ForegroundLinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The privacy policy page and the foreground layout. */
public class OtherScreensTest extends AppTestBase {

    @Test
    public void privacyPolicyLoadsThePolicyWithASpinnerUntilItFinishes() {
        // setup() takes the activity through creation and resume, so the first page load has
        // already been asked for when the asserts run.
        PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        WebView web = policy.findViewById(R.id.webView);
        View spinner = policy.findViewById(R.id.progressBar);
        assertEquals("https://www.app-policy.example/extras/privacy-policy.html", shadowOf(web).getLastLoadedUrl());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getBuiltInZoomControls());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.getUseWideViewPort());
        // The spinner stays visible from the first load until the client reports the page
        // finished.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric loads no pages, so the test calls the client's finish callback itself with
        // the URL last asked for.
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, spinner.getVisibility());
        // A link opens in the page itself, with the spinner back until it finishes.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.app-policy.example/terms.html"));
        // With shouldOverrideUrlLoading returning true, the client loads the link into the same
        // WebView, which the shadow records as the last loaded URL.
        assertEquals("https://www.app-policy.example/terms.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        client.onPageFinished(web, "https://www.app-policy.example/terms.html");
        assertEquals(View.GONE, spinner.getVisibility());
    }

    /**
     * Set by draw and resize and read by the foreground test after each call.
     */
    private ForegroundLinearLayout layout;
    private Bitmap bitmap;

    private void draw(AttributeSet attrs, int width) {
        // Built directly from the attributes, under the app theme, with no parent view.
        layout = new ForegroundLinearLayout(new ContextThemeWrapper(app(), R.style.AppTheme), attrs);
        // Padding of 10 on every side leaves a 180x80 inner area in a 200x100 layout, and that is
        // where the child goes.
        layout.setPadding(10, 10, 10, 10);
        View child = new View(app());
        child.setBackgroundColor(Color.BLUE);
        // The child fills only the padded area, so pixels inside the padding show nothing but what
        // the foreground draws there.
        layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        resize(width);
    }

    private void resize(int width) {
        // Exact specs force the layout to the given width and a height of 100, whatever the child
        // asks for.
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, width, 100);
        // A new bitmap on each call, so a later check never sees pixels drawn at an earlier width.
        bitmap = Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
    }

    private static AttributeSet attributes(String... gravity) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "@drawable/ic_close");
        // With no gravity argument only the foreground is set, and the layout keeps its defaults
        // for gravity and padding.
        if (gravity.length > 0) {
            // Only the first gravity string is used. With foregroundInsidePadding off, the checks
            // below find the foreground placed inside the padded box.
            attrs.addAttribute(android.R.attr.foregroundGravity, gravity[0])
                    .addAttribute(com.google.android.material.R.attr.foregroundInsidePadding, "false");
        }
        return attrs.build();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void foregroundIsDrawnOverTheChildrenWithItsGravity() {
        // ic_close is 96x48, a brown (0xff5d4037) label; the child is blue; padding 10 all round.
        draw(attributes("bottom|right"), 200);
        // The padded box runs 10..190 by 10..90, so the right edge of 190 minus the width of 96
        // gives a left of 94, and the bottom of 90 minus the height of 48 gives a top of 42.
        assertEquals(new Rect(94, 42, 190, 90), layout.getForeground().getBounds());
        assertEquals(0xff5d4037, bitmap.getPixel(100, 80));
        // Two pixels left of the label's edge at 94, so the blue child shows.
        assertEquals(Color.BLUE, bitmap.getPixel(92, 80));
        // Above the label's top at 42, but still inside the child.
        assertEquals(Color.BLUE, bitmap.getPixel(150, 30));
        // In the right padding, past the child, where the layout draws nothing of its own.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(195, 80));
        // A new size places it again.
        resize(300);
        // At width 300 the padded box ends at 290, so the left edge moves to 290 - 96 = 194 while
        // the top stays at 42.
        assertEquals(new Rect(194, 42, 290, 90), layout.getForeground().getBounds());
        assertEquals(0xff5d4037, bitmap.getPixel(200, 80));

        // By default it fills the whole view, padding included.
        draw(attributes(), 200);
        assertEquals(new Rect(0, 0, 200, 100), layout.getForeground().getBounds());
        // Inside the left padding at x 5, where only a foreground covering the whole view can
        // paint.
        assertEquals(0xff5d4037, bitmap.getPixel(5, 50));
    }
}
