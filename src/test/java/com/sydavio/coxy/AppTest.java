/*
 * Robolectric tests that check the packaged app against its generated resource classes. They cover
 * the manifest label, icon, theme and signature permission, and whether every constant in the
 * app's R and the billing library's R resolves to a resource of the same type and name. They also
 * check that styleable index constants match their attribute arrays, and that view attributes and
 * colour state lists resolve to the expected values. Every test reads the same Application and
 * Resources fields, and the helpers obtain and checkStates build styled attributes and probe
 * colour lists.
 */
package com.sydavio.coxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * JUnit makes a new instance for each test, so these fields are fetched again from the
     * application Robolectric sets up for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();

    @Test
    public void appStartsWithItsLabelIconAndTheme() {
        ApplicationInfo info = app.getApplicationInfo();
        assertEquals("com.sydavio.coxy", app.getPackageName());
        assertEquals("Coxy", info.loadLabel(app.getPackageManager()).toString());
        assertEquals(R.drawable.app_icon, info.icon);
        assertEquals(R.style.UnityThemeSelector, info.theme);
    }

    @Test
    public void everyIdInBothRClassesNamesItsPackagedResource() throws Exception {
        for (Class<?> r : new Class<?>[] {R.class, com.android.vending.billing.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                // The styleable class holds int arrays and plain index numbers, not resource ids,
                // so resolving its fields as ids would fail; they get their own check.
                if (type.getSimpleName().equals("styleable")) {
                    checkStyleables(type);
                    continue;
                }
                for (Field field : type.getFields()) {
                    int id = field.getInt(null);
                    String where = r.getName() + "." + type.getSimpleName() + "." + field.getName();
                    assertEquals(where, type.getSimpleName(), res.getResourceTypeName(id));
                    // Entry names can contain dots, which Java field names cannot, so R uses
                    // underscores instead; for example, an entry Theme.Foo appears as the field
                    // Theme_Foo.
                    assertEquals(where, field.getName(), res.getResourceEntryName(id).replace('.', '_'));
                }
            }
        }
    }

    /**
     * Rebuilds each attribute array's expected names from its index constants and compares them
     * with the names its ids resolve to. For example, SignInButton_buttonSize = 0 puts
     * "buttonSize" at slot 0. A slot with no index constant stays null and fails the comparison,
     * and an index past the array's length throws.
     */
    private void checkStyleables(Class<?> styleable) throws Exception {
        for (Field array : styleable.getFields()) {
            if (array.getType() != int[].class) {
                continue;
            }
            int[] attrs = (int[]) array.get(null);
            String[] named = new String[attrs.length];
            for (Field index : styleable.getFields()) {
                if (index.getName().startsWith(array.getName() + "_")) {
                    named[index.getInt(null)] = index.getName().substring(array.getName().length() + 1);
                }
            }
            String[] held = new String[attrs.length];
            for (int i = 0; i < attrs.length; i++) {
                // Every id in a styleable array must be an attr resource.
                assertEquals("attr", res.getResourceTypeName(attrs[i]));
                held[i] = res.getResourceEntryName(attrs[i]);
            }
            assertArrayEquals(array.getName(), named, held);
        }
    }

    @Test
    public void appDeclaresAndRequestsItsSignaturePermission() throws Exception {
        PackageManager pm = app.getPackageManager();
        // getPermissionInfo throws NameNotFoundException if no installed package defines the
        // permission.
        PermissionInfo permission = pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals("com.sydavio.coxy", permission.packageName);
        // getProtection drops the extra flag bits from protectionLevel, so only the base level is
        // compared.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Defining the permission is not enough: the app must also request it.
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
    }

    @Test
    public void viewAttributesAreReadThroughStyleables() {
        // Enum attributes arrive as names and come back as their declared integers: both icon_only
        // and auto resolve to 2 here.
        TypedArray signIn = obtain(R.styleable.SignInButton, R.attr.buttonSize, "icon_only",
                R.attr.colorScheme, "auto", R.attr.scopeUris, "profile email");
        assertEquals(2, signIn.getInt(R.styleable.SignInButton_buttonSize, -1));
        assertEquals(2, signIn.getInt(R.styleable.SignInButton_colorScheme, -1));
        assertEquals("profile email", signIn.getString(R.styleable.SignInButton_scopeUris));

        TypedArray image = obtain(R.styleable.LoadingImageView, R.attr.imageAspectRatioAdjust, "adjust_height",
                R.attr.imageAspectRatio, "1.5", R.attr.circleCrop, "true");
        assertEquals(2, image.getInt(R.styleable.LoadingImageView_imageAspectRatioAdjust, -1));
        // An attribute declared as a float turns the text "1.5" into a float value, not a string.
        assertEquals(TypedValue.TYPE_FLOAT, image.getType(R.styleable.LoadingImageView_imageAspectRatio));
        assertEquals(1.5f, image.getFloat(R.styleable.LoadingImageView_imageAspectRatio, 0f), 0f);
        assertEquals(TypedValue.TYPE_INT_BOOLEAN, image.getType(R.styleable.LoadingImageView_circleCrop));
        assertTrue(image.getBoolean(R.styleable.LoadingImageView_circleCrop, false));

        TypedArray ads = obtain(R.styleable.AdsAttrs, R.attr.adSize, "BANNER",
                R.attr.adSizes, "BANNER,LARGE_BANNER", R.attr.adUnitId, "unit");
        assertEquals("BANNER", ads.getString(R.styleable.AdsAttrs_adSize));
        assertEquals("BANNER,LARGE_BANNER", ads.getString(R.styleable.AdsAttrs_adSizes));
        assertEquals("unit", ads.getString(R.styleable.AdsAttrs_adUnitId));
    }

    /**
     * Arguments alternate between an attribute id and its raw text value. An odd count throws
     * ArrayIndexOutOfBounds, and a wrong type throws ClassCastException. The returned TypedArray
     * is indexed by position in the styleable array, which is why callers read it through the
     * R.styleable index constants.
     */
    private TypedArray obtain(int[] styleable, Object... attrsAndValues) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attrsAndValues.length; i += 2) {
            builder.addAttribute((Integer) attrsAndValues[i], (String) attrsAndValues[i + 1]);
        }
        AttributeSet set = builder.build();
        return app.obtainStyledAttributes(set, styleable);
    }

    @Test
    public void signInTextColoursFollowTheButtonState() {
        checkStates(R.color.common_google_signin_btn_text_dark, R.color.common_google_signin_btn_text_dark_disabled,
                R.color.common_google_signin_btn_text_dark_pressed, R.color.common_google_signin_btn_text_dark_focused,
                R.color.common_google_signin_btn_text_dark_default);
        checkStates(R.color.common_google_signin_btn_text_light, R.color.common_google_signin_btn_text_light_disabled,
                R.color.common_google_signin_btn_text_light_pressed, R.color.common_google_signin_btn_text_light_focused,
                R.color.common_google_signin_btn_text_light_default);
        // isOpaque is true only when every colour in the list has full alpha.
        assertTrue(res.getColorStateList(R.color.common_google_signin_btn_tint, null).isOpaque());
    }

    /**
     * getColorForState returns the first item whose required states are all present in the given
     * set.
     */
    private void checkStates(int list, int disabled, int pressed, int focused, int normal) {
        ColorStateList colours = res.getColorStateList(list, null);
        int enabled = android.R.attr.state_enabled;
        // Pressed without state_enabled must give the disabled colour, so the disabled item must
        // match before the pressed one.
        assertEquals(res.getColor(disabled, null), colours.getColorForState(new int[] {android.R.attr.state_pressed}, 0));
        assertEquals(res.getColor(pressed, null), colours.getColorForState(new int[] {enabled, android.R.attr.state_pressed}, 0));
        assertEquals(res.getColor(focused, null), colours.getColorForState(new int[] {enabled, android.R.attr.state_focused}, 0));
        // With only state_enabled set, neither the pressed nor the focused item matches, so the
        // list falls through to the default colour.
        assertEquals(res.getColor(normal, null), colours.getColorForState(new int[] {enabled}, 0));
    }
}
