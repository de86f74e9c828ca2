/*
 * Static helpers for switching profiles, checking the sideload permission, drawing avatars and
 * opening profile screens. switchProfile completes the blocking switch before it sends the
 * broadcast, sets the usage dimensions and updates notifications. The avatar methods pick their
 * image source in a fixed order (explicit URI, then built-in avatar id, then the default drawable
 * for the profile type) and cut it to a circle with CircleImageUtil. The view helpers wait for the
 * view to have a width, using a listener that removes itself after the first layout pass. The
 * launchers start profile activities by intent action with extras.
 */
package com.bn.nook.model.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.ua.UaUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.CircleImageDrawInfo;
import com.lorvoro.util.CircleImageUtil;
import com.peldavex.profile.NookProfile;

public abstract class ProfileUtils {
    /**
     * The blocking switch finishes before the sticky broadcast is sent, so the new profile id,
     * type and first name are broadcast only after the switch.
     */
    public static void switchProfile(Context context, long oldProfileId, final Profile.ProfileInfo selectedProfile) {

        final long newProfileId = selectedProfile.getId();
        Profile.switchToProfileBlocking(context, oldProfileId, newProfileId);

        // the broadcast is sticky
        NookProfile.sendProfileSwitchedStickyBroadcast(context, newProfileId, selectedProfile.getType(), selectedProfile.getFirstName());
        // Uses the application context rather than the context passed in.
        LocalyticsUtils.setCustomDimensionProfileIDANDProfileType(NookApplication.getContext());
        // feature 41 controls the user notifications, which are turned off for child profiles
        if (NookApplication.hasFeature(41)) {
            // Child profiles get notifications turned off, and all other types get them turned on.
            UaUtils.setUserNotificationEnabled(context, !selectedProfile.isChild());
        }
    }

    /**
     * Any type other than child always has the permission. For a child, the viewSideloaded
     * permission is read, and any exception counts as no permission.
     */
    public static boolean hasSideloadedPermission(Context context, long profileId, int type) {
        if (isChild(type)) {
            try {
                return Profile.isSetPermOrPrefBlocking(
                        context, profileId, Profiles.CONTENT_URI_PERMISSIONS, "viewSideloaded");
            } catch (Exception ex) {}

            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Uses a default CircleImageDrawInfo for size and stroke.
     */
    public static Bitmap getAvatarBitmap(Profile.ProfileInfo profileInfo, Context context) {
        return getAvatarBitmap(profileInfo.getId(), profileInfo.getType(), profileInfo.getAvatarUrl(), context, new CircleImageDrawInfo());
    }

    public static Bitmap getAvatarBitmap(Profile.ProfileInfo profileInfo, Context context, CircleImageDrawInfo drawInfo) {
        return getAvatarBitmap(profileInfo.getId(), profileInfo.getType(), profileInfo.getAvatarUrl(), context, drawInfo);
    }

    /**
     * A non-null uri always wins. Otherwise the stored built-in avatar id is used, and an id of 0
     * falls back to the default drawable for the type; for example, a null uri with avatar id 0
     * and type 2 draws the type-2 default.
     */
    public static Bitmap getAvatarBitmap(long profileId, int type, String uri, Context context, CircleImageDrawInfo drawInfo) {

        Bitmap avatar = null;
        if (uri != null) {
            Uri avatarUri = Uri.parse(uri);
            avatar = CircleImageUtil.getCircleBitmap(avatarUri, drawInfo);

        } else {
            final int builtinAvatarId = Profile.getAvatarId(profileId, context.getContentResolver());
            if (builtinAvatarId != 0) {
                final String builtinAvatarUriStr = Profile.getBuiltInAvatarDrawableUri(builtinAvatarId);
                avatar = CircleImageUtil.getCircleBitmap(Uri.parse(builtinAvatarUriStr), drawInfo);
            }
            else {
                avatar = CircleImageUtil.getCircleBitmap(Uri.parse(Profile.getDefaultAvatarUriFromDrawable(type)), drawInfo);
            }
        }

        return avatar;
    }

    /**
     * Makes the same source choice as the drawInfo overload, but builds the draw info from the
     * given size and stroke.
     */
    public static Bitmap getAvatarBitmap(long profileId, int type, String uri, Context context, int width, int height, int strokeWidth, String strokeColor) {
        CircleImageDrawInfo drawInfo = new CircleImageDrawInfo(width, height, strokeWidth, strokeColor);
        Bitmap avatar = null;
        if (uri != null) {
            Uri avatarUri = Uri.parse(uri);
            avatar = CircleImageUtil.getCircleBitmap(avatarUri, drawInfo);

        } else {
            final int builtinAvatarId = Profile.getAvatarId(profileId, context.getContentResolver());
            if (builtinAvatarId != 0) {
                final String builtinAvatarUriStr = Profile.getBuiltInAvatarDrawableUri(builtinAvatarId);
                avatar = CircleImageUtil.getCircleBitmap(Uri.parse(builtinAvatarUriStr), drawInfo);
            }
            else {
                avatar = CircleImageUtil.getCircleBitmap(Uri.parse(Profile.getDefaultAvatarUriFromDrawable(type)), drawInfo);
            }
        }

        return avatar;
    }

    /**
     * A width of 0 means the view has not been laid out yet, so drawing waits for the first
     * layout. The listener removes itself before drawing, so the bitmap is built once, at the
     * view's measured size.
     */
    public static void setCircleProfileImage(final Context context, final ImageView imageView, final Profile.ProfileInfo profileInfo, final int strokeWidth, final String strokeColor) {
        if (imageView.getWidth() == 0) {
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Bitmap avatar = ProfileUtils.getAvatarBitmap(profileInfo.getId(), profileInfo.getType(), profileInfo.getAvatarUrl(), context,
                            imageView.getWidth(), imageView.getHeight(), strokeWidth, strokeColor);
                    imageView.setImageBitmap(avatar);
                }
            });
        } else {
            Bitmap avatar = ProfileUtils.getAvatarBitmap(profileInfo.getId(), profileInfo.getType(), profileInfo.getAvatarUrl(), context, imageView.getWidth(), imageView.getHeight(), strokeWidth, strokeColor);
            imageView.setImageBitmap(avatar);
        }
    }

    /**
     * Same deferred pattern as setCircleProfileImage, for a TextView background. radius goes into
     * the third CircleImageDrawInfo argument, and the stroke color is null.
     */
    public static void setCircleProfileBackground(Context context, final TextView textView, final Uri avatarUrl, final int radius) {
        if (textView.getWidth() == 0) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    CircleImageDrawInfo info = new CircleImageDrawInfo(textView.getWidth(), textView.getHeight(), radius, null);
                    Bitmap circleBitmap =  CircleImageUtil.getCircleBitmap(avatarUrl, info);
                    Drawable background = new BitmapDrawable(circleBitmap);
                    textView.setBackground(background);
                }
            });
        } else {
            CircleImageDrawInfo info = new CircleImageDrawInfo(textView.getWidth(), textView.getHeight(), radius, null);
            Bitmap circleBitmap =  CircleImageUtil.getCircleBitmap(avatarUrl, info);
            Drawable background = new BitmapDrawable(circleBitmap);
            textView.setBackground(background);
        }
    }

    /**
     * Starts the manage-content screen for a result, using the same request code as
     * onManageProfiles, so both screens' results arrive under one code in onActivityResult.
     */
    public static void onManageProfilesContent(final Activity activityForResulet, long selectedProfileId, boolean fromQuickSettings) {
        Intent profileActivityIntent = new Intent("com.lorvoro.profiles.MANAGE_CONTENT");
        profileActivityIntent.putExtra("selected_profile_id", selectedProfileId);
        profileActivityIntent.putExtra("inQuickSettings", fromQuickSettings);
        activityForResulet.startActivityForResult(profileActivityIntent, 20562);
    }

    public static void onManageProfiles(Activity activityForResulet) {
        onManageProfiles(activityForResulet, false);
    }

    /**
     * The slide transition is applied right after the start call, so it animates this launch.
     */
    public static void onManageProfiles(Activity activityForResulet, boolean fromDrawerMenu) {
        Intent profileActivityIntent = new Intent("com.lorvoro.profiles.MANAGE_PROFILES");
        profileActivityIntent.putExtra("launched_from_hub_menu", fromDrawerMenu);
        activityForResulet.startActivityForResult(profileActivityIntent, 20562);
        activityForResulet.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Uses startActivity, not startActivityForResult, so no result comes back to the caller.
     */
    public static void onAddProfiles(Context context) {
        Intent profileActivityIntent = new Intent("com.lorvoro.profiles.MANAGE_PROFILES");
        profileActivityIntent.putExtra("add_new_profile", true);
        context.startActivity(profileActivityIntent);
    }

    public static void addProfilesSubmenu(Menu menu, int groupId, boolean isDrawerMenu) {
        // The item always goes into group 0, and the value named groupId is passed as Menu.add's
        // order argument.
        MenuItem menuItem = menu.add(0, R.id.action_profiles_manage, groupId, R.string.option_manage_profiles_item);
        menuItem.setIcon(R.drawable.bn_ic_ab_profile);
        if (isDrawerMenu) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        else {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
    }

    // profile type 2 is a child profile
    final static public boolean isChild(int profileType) {
        return (profileType == 2);
    }
}
