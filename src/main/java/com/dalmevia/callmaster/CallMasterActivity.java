/*
 * Shows the main screen: a two-column grid of six fixed cells, namely a phone number with call
 * button, three timer cells keyed by hang-up, redial and reminder prefs, a flashlight cell and a
 * native ad cell. Cell state is read from and written to Prefs; taps open SettingsActivity with a
 * type extra, or first seek overlay, phone or camera permission. Billing callbacks from AdManager
 * drive the VIP views: once billing initializes or fails, a non-VIP user gets both native ads
 * requested, the own ad is drawn in cell 5 and the shared static one is announced through
 * EventBus.
 */
package com.dalmevia.callmaster;

import com.pixplicity.easyprefs.library.Prefs;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.SkuDetails;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.kyleduo.switchbutton.SwitchButton;
import com.dalmevia.callmaster.event.NativeAdReadyEvent;
import com.dalmevia.callmaster.service.CallMasterService;
import com.dalmevia.callmaster.util.AdManager;
import com.dalmevia.callmaster.util.CallLauncher;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.EventBus;

import hotchemi.android.rate.AppRate;

public class CallMasterActivity extends BaseActivity {
    private AdManager billingManager;

    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private ProgressWheel progressWheel;
    private TextView upgradeText;

    /**
     * Second native ad, loaded by loadSecondNativeAd and kept static so code outside this activity
     * can reach it; NativeAdReadyEvent announces each new one. Destroyed in this activity's
     * onDestroy.
     */
    public static UnifiedNativeAd sharedNativeAd;


    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static CallMasterActivity instance;

    public static CallMasterActivity getInstance() {
        return instance;
    }


    /**
     * Configures AppRate before monitor and the show check: the dialog becomes eligible 2 days
     * after install and after 2 launches, with a remind interval of 1, and
     * showRateDialogIfMeetsConditions shows it only when those are met.
     */
    private void setupRateDialog() {
        AppRate appRate = AppRate.with(this);
        appRate.setInstallDays(2);
        appRate.setLaunchTimes(2);
        appRate.setRemindInterval(1);
        appRate.setShowLaterButton(true);
        appRate.setDebug(false);
        appRate.monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Initialization and errors both end the progress spinner started in initBilling; all three
     * callbacks force updateVipViews, which hides the upgrade link for a VIP user or requests both
     * ads otherwise.
     */
    private AdManager.BillingListener billingListener = new AdManager.BillingListener() {
        @Override
        public void onBillingError() {
            hideProgressAsync();
            updateVipViews(true);
        }

        @Override
        public void onProductPurchased(PurchaseData purchaseData) {
            updateVipViews(true);
        }

        @Override
        public void onBillingInitialized() {
            hideProgressAsync();
            updateVipViews(true);
        }
    };

    /**
     * The spinner stays up until onBillingInitialized or onBillingError hides it. billingManager
     * must be set here before isVip, onActivityResult or showVipDialog run, as they use it without
     * a null check.
     */
    private void initBilling() {
        showProgressAsync();

        billingManager = AdManager.getInstance();
        billingManager.addBillingListener(billingListener);
    }

    private void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setTitle(R.string.app_name);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
    }

    /**
     * Request code 1001 separates this phone group from the camera request's 1002.
     */
    public void requestPhonePermissions() {
        String[] perms = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS};
        requestPermissions(perms, 1001);
    }

    public void requestCameraPermission() {
        String[] perms = {Manifest.permission.CAMERA};
        requestPermissions(perms, 1002);
    }

    public boolean isVip() {
        return billingManager.isVip();
    }

    /**
     * Routes by identity, which works because BaseActivity stores the ad before calling here. The
     * own ad rebinds grid cell 5, the ad cell; the shared ad is posted on the default EventBus.
     * Before the adapter is set the rebind is skipped, and bindNativeAd picks the ad up at its
     * first bind.
     */
    @Override
    protected void onNativeAdLoaded(UnifiedNativeAd ad) {
        if (ad == nativeAd) {
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyItemChanged(5);
            }
        } else if (ad == sharedNativeAd) {
            EventBus.getDefault().post(new NativeAdReadyEvent());
        }
    }

    /**
     * Results are offered to the billing processor first; only those it does not handle, or all of
     * them when no processor exists, reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        boolean handled = false;

        if (billingManager.getBillingProcessor() != null
                && billingManager.getBillingProcessor().handleActivityResult(requestCode, resultCode, data)) {
            handled = true;
        }

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        progressWheel = findViewById(R.id.progress_wheel);
        upgradeText = findViewById(R.id.txt_upgrade_vip);
        upgradeText.setOnClickListener((View v) -> onUpgradeClicked(v));

        recyclerView = findViewById(R.id.recycler_view);
        // Billing starts only after the spinner and upgrade link are bound, so both exist by the
        // time its callbacks use them.
        initBilling();
        setupToolbar();
        setupRateDialog();

        // Two columns: positions 0 (phone) and 5 (ad) span both, the other four take one each,
        // giving rows 0, 1-2, 3-4 and 5.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 || position == 5 ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Spacing is the pixel value of marginPrimary, truncated to int in SpacingDecoration.
        recyclerView.addItemDecoration(new SpacingDecoration(getResources().getDimension(R.dimen.marginPrimary)));
        recyclerView.setAdapter(new GridAdapter(this));
    }

    private void onUpgradeClicked(View v) {
        showVipDialog();
    }

    /**
     * Does nothing for a VIP user or when AdManager has no billing processor. Title and text
     * default to string resources and are replaced by the details returned for "item_vip" when
     * there are any.
     */
    private void showVipDialog() {
        if (billingManager.isVip()) {
            return;
        }

        if (billingManager.getBillingProcessor() == null) {
            return;
        }

        String title = getString(R.string.item_vip_title);
        String content = getString(R.string.item_vip_content);

        SkuDetails sku = billingManager.getBillingProcessor().p("item_vip");
        if (sku != null) {
            // Only the text before the first " (" is kept, so "Gold (Extra)" becomes "Gold"; a
            // title without " (" stays whole.
            title = sku.c.split(" \\(")[0];
            content = sku.d;
        }

        MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(this);
        builder.setTitle(title);
        builder.setDescription(content);
        builder.setHeaderColor(R.color.colorPrimary);
        builder.setIcon(R.drawable.ic_menu_vip_white);
        builder.setStyle(Style.HEADER_WITH_ICON);
        builder.setPositiveText(R.string.btn_go);
        builder.setNegativeText(R.string.btn_cancel);
        // Only the positive button has an action; cancel just closes the dialog.
        builder.onPositive((dialog, action) -> purchaseVip(dialog, action));
        builder.show();
    }

    /**
     * Runs only from the dialog, which showVipDialog opens only while the billing processor is
     * non-null.
     */
    private void purchaseVip(MaterialDialog dialog, DialogAction action) {
        billingManager.getBillingProcessor().H(this, "item_vip");
    }

    /**
     * Rebinds cells 1 to 4 (three timers and the flashlight) so values changed in SettingsActivity
     * show up; the phone and ad cells are left alone. VIP views are updated without forcing, so no
     * ads are requested here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemRangeChanged(1, 4);
        }

        updateVipViews(false);
    }

    /**
     * The listener is removed so the AdManager singleton stops calling into this activity. The
     * static shared ad is destroyed here; super.onDestroy then destroys this activity's own ad.
     */
    @Override
    public void onDestroy() {
        if (billingManager != null) {
            billingManager.removeBillingListener(billingListener);
        }

        if (sharedNativeAd != null) {
            sharedNativeAd.destroy();
        }

        instance = null;

        super.onDestroy();
    }

    private void showProgress() {
        progressWheel.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressWheel.setVisibility(View.GONE);
    }

    /**
     * Forced updates come only from billing callbacks; a non-VIP user then gets both ads
     * requested, each from the same ad_native unit. Unforced calls only toggle the upgrade link.
     */
    private void updateVipViews(boolean forceUpdate) {
        if (isVip()) {
            upgradeText.setVisibility(View.GONE);
        } else {
            upgradeText.setVisibility(View.VISIBLE);

            if (forceUpdate) {
                loadNativeAd(R.string.ad_native);
                loadSecondNativeAd(R.string.ad_native);
            }
        }
    }

    /**
     * runOnUiThread runs at once on the UI thread and posts otherwise, so these can be called from
     * callbacks on any thread.
     */
    public void showProgressAsync() {
        runOnUiThread(() -> showProgress());
    }

    public void hideProgressAsync() {
        runOnUiThread(() -> hideProgress());
    }

    /**
     * Every cell gets full spacing at the bottom and on outer sides; the inner sides of cells 1-4
     * get half, so two neighbours add up to one full gap, e.g. 16 px becomes 8 + 8 between cells 1
     * and 2. Only cell 0 gets top spacing.
     */
    private static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        private SpacingDecoration(float spacing) {
            this.spacing = (int) spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // A view no longer in the adapter reports NO_POSITION (-1) and falls through to full
            // spacing on both sides.
            int position = parent.getChildAdapterPosition(view);
            if (position == 0) {
                outRect.top = spacing;
            }

            // Cells 2 and 4 sit in the right column, so their left edge is inner; cells 1 and 3
            // sit in the left column, so their right edge is.
            outRect.left = position == 2 || position == 4 ? spacing / 2 : spacing;
            outRect.right = position == 1 || position == 3 ? spacing / 2 : spacing;

            outRect.bottom = spacing;
        }
    }

    /**
     * Holder for cell 0: number input and call button.
     */
    static class PhoneViewHolder extends RecyclerView.ViewHolder {
        private EditText numberInput;
        private Button callButton;

        PhoneViewHolder(View itemView) {
            super(itemView);

            numberInput = itemView.findViewById(R.id.et_number);
            callButton = itemView.findViewById(R.id.btn_service);
        }
    }

    /**
     * Holder for cells 1-3: title, minute and second labels, and an on/off switch.
     */
    static class ReminderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView minuteText;
        TextView secondText;
        SwitchButton reminderSwitch;

        ReminderViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.txt_title);
            minuteText = itemView.findViewById(R.id.txt_minute);
            secondText = itemView.findViewById(R.id.txt_second);
            reminderSwitch = itemView.findViewById(R.id.switch_button);
        }
    }

    /**
     * Holder for cell 4: switch plus seek bars for flash frequency and count.
     */
    static class FlashlightViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        SwitchButton flashSwitch;
        DiscreteSeekBar frequencySeekBar;
        DiscreteSeekBar timesSeekBar;

        FlashlightViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.txt_title);
            flashSwitch = itemView.findViewById(R.id.switch_button);
            frequencySeekBar = itemView.findViewById(R.id.flash_frequency_seekbar);
            timesSeekBar = itemView.findViewById(R.id.flash_times_seekbar);
        }
    }

    static class NativeAdViewHolder extends RecyclerView.ViewHolder {
        UnifiedNativeAdView nativeAdView;

        NativeAdViewHolder(View itemView) {
            super(itemView);
            nativeAdView = itemView.findViewById(R.id.native_ad);
        }
    }

    /**
     * Adapter for the fixed six-cell grid; position decides both view type and content, and all
     * cell state lives in Prefs rather than in the adapter.
     */
    public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final String[] titles;

        private GridAdapter(Context context) {
            this.context = context;
            // Supplies the three timer cell titles, indexed by position minus one.
            titles = context.getResources().getStringArray(R.array.grid);
        }

        /**
         * Type 0 is the phone cell (position 0), 2 the flashlight (4), 3 the ad (5), and 1 every
         * timer cell (1-3).
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }

            if (position == 4) {
                return 2;
            }
            if (position == 5) {
                return 3;
            }
            return 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each type has its own layout; any type other than 0, 2 or 3 falls back to the timer
            // layout.
            return viewType == 0 ? new PhoneViewHolder(inflateItem(R.layout.item_primary, parent))
                    : viewType == 2 ? new FlashlightViewHolder(inflateItem(R.layout.item_flashlight, parent))
                    : viewType == 3 ? new NativeAdViewHolder(inflateItem(R.layout.item_native, parent))
                    : new ReminderViewHolder(inflateItem(R.layout.item_secondary, parent));
        }

        private View inflateItem(@LayoutRes int layout, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(layout, parent, false);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The type is recomputed from position and matches the holder created for it, so the
            // casts hold.
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                bindPhone((PhoneViewHolder) holder, position);
            } else if (viewType == 2) {
                bindFlashlight((FlashlightViewHolder) holder, position);
            } else if (viewType == 3) {
                bindNativeAd((NativeAdViewHolder) holder, position);
            } else {
                bindReminder((ReminderViewHolder) holder, position);
            }
        }

        /**
         * Leaves the cell unfilled until nativeAd exists; onNativeAdLoaded then rebinds position
         * 5.
         */
        private void bindNativeAd(NativeAdViewHolder adViewHolder, int position) {
            if (nativeAd == null) {
                return;
            }
            BaseActivity.populateAdView(nativeAd, adViewHolder.nativeAdView);
        }

        /**
         * Prefills the last number saved by placeCall, or empty text the first time.
         */
        private void bindPhone(PhoneViewHolder holder, int position) {
            holder.numberInput.setText(Prefs.getString("last_phone_number", ""));
            holder.callButton.setOnClickListener((View v) -> onCallClick(holder, v));
        }

        /**
         * Position 1 maps to index 0 (hang-up keys), 2 to 1 (redial) and 3 to 2 (reminder); index
         * also picks the title. Minutes and seconds default to 0 and show as "00". The switch
         * writes its key on every change, and a tap elsewhere opens settings.
         */
        private void bindReminder(ReminderViewHolder holder, int position) {
            int index = position - 1;
            holder.titleText.setText(titles[index]);

            String switchName;
            String minuteName;
            String secondName;
            if (index == 0) {
                switchName = "hangup_switch";
                minuteName = "hangup_minute";
                secondName = "hangup_second";
            } else if (index == 1) {
                switchName = "redial_switch";
                minuteName = "redial_minute";
                secondName = "redial_second";
            } else {
                switchName = "reminder_switch";
                minuteName = "reminder_minute";
                secondName = "reminder_second";
            }
            // The stored state is applied without animation, so a rebind from onResume does not
            // replay a toggle.
            holder.reminderSwitch.setCheckedImmediately(Prefs.getBoolean(switchName, false));
            holder.minuteText.setText(formatTwoDigits(Prefs.getInt(minuteName, 0)));
            holder.secondText.setText(formatTwoDigits(Prefs.getInt(secondName, 0)));
            String finalSwitchName = switchName;
            holder.reminderSwitch.setOnCheckedChangeListener(((button, checked) -> {
                Prefs.putBoolean(finalSwitchName, checked);
            }));
            holder.itemView.setOnClickListener((View v) -> onReminderClick(index, v));
        }

        /**
         * Seek bars save only when the user lifts a finger, not on every step.
         */
        private void bindFlashlight(FlashlightViewHolder holder, int position) {
            holder.titleText.setText(R.string.flashlight_call);
            holder.flashSwitch.setCheckedImmediately(Prefs.getBoolean("flashlight_switch", false));

            // A stored 0 counts as unset: the seek bar's current progress is saved as the starting
            // value. If the bar starts at 3, the pref becomes 3 and the bar is then set to 3.
            if (Prefs.getInt("flash_frequency", 0) == 0) {
                Prefs.putInt("flash_frequency", holder.frequencySeekBar.getProgress());
            }

            if (Prefs.getInt("flash_times", 0) == 0) {
                Prefs.putInt("flash_times", holder.timesSeekBar.getProgress());
            }
            holder.frequencySeekBar.setProgress(Prefs.getInt("flash_frequency", 0));
            holder.timesSeekBar.setProgress(Prefs.getInt("flash_times", 0));

            holder.frequencySeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    Prefs.putInt("flash_frequency", holder.frequencySeekBar.getProgress());
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });

            holder.timesSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    Prefs.putInt("flash_times", holder.timesSeekBar.getProgress());
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });

            // Toggling goes through the camera permission check; tapping the cell opens flashlight
            // settings.
            holder.flashSwitch.setOnCheckedChangeListener(((button, checked) -> onFlashlightToggled(button, checked)));
            holder.itemView.setOnClickListener(v -> onFlashlightSettingsClick(v));
        }

        /**
         * Settings type 2 opens only once camera permission is held; otherwise a rationale dialog
         * or a direct request runs, and the user must tap again afterwards.
         */
        private void onFlashlightSettingsClick(View v) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.permission_camera)
                            .setPositiveButton(R.string.btn_ok, (dialog, which) -> onSettingsRationaleOk(dialog, which))
                            .show();
                } else {
                    requestCameraPermission();
                }
            } else {
                Intent intent = new Intent(context, SettingsActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        }

        private void onSettingsRationaleOk(DialogInterface dialog, int which) {
            requestCameraPermission();
        }

        /**
         * Each toggle without camera permission asks for it and reverts; after granting, the user
         * must toggle again to store the state.
         */
        private void onFlashlightToggled(CompoundButton button, boolean checked) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.permission_camera)
                            .setPositiveButton(R.string.btn_ok, (dialog, which) -> onFlashlightRationaleOk(dialog, which))
                            .show();
                } else {
                    requestCameraPermission();
                }
                // Without camera permission the switch is turned back off, without calling this
                // listener again, and the preference is not written.
                ((SwitchButton) button).setCheckedNoEvent(false);
            } else {
                Prefs.putBoolean("flashlight_switch", checked);
            }
        }

        private void onFlashlightRationaleOk(DialogInterface dialog, int which) {
            requestCameraPermission();
        }

        /**
         * Each check stops the flow when it fails: the keyboard is hidden, overlay permission is
         * sought on Android M and later, then phone permissions; only with all of them is the
         * number confirmed in a dialog before calling.
         */
        private void onCallClick(PhoneViewHolder holder, View view) {
            hideKeyboard();

            // Request code 1000 marks the overlay settings screen; its result reaches
            // onActivityResult, where the billing processor sees it first. After granting, the
            // user taps call again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(CallMasterActivity.this)) {
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(settingsIntent, 1000);
                return;
            }

            // All three phone permissions are required, ANSWER_PHONE_CALLS from Android O on,
            // where it exists. A rationale is shown only based on CALL_PHONE.
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.permission_phone_contacts)
                            .setPositiveButton(R.string.btn_ok, (dialog, which) -> onPhoneRationaleOk(dialog, which))
                            .show();
                } else {
                    requestPhonePermissions();
                }
            } else {
                // The number is captured when the dialog opens and may still be empty.
                String phoneNumber = holder.numberInput.getText().toString();
                new AlertDialog.Builder(context)
                        .setTitle(R.string.btn_call)
                        .setMessage(R.string.call_msg)
                        .setIcon(R.drawable.ic_nav_call)
                        .setPositiveButton(R.string.btn_call, (dialog, id) -> placeCall(phoneNumber, dialog, id))
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
            }
        }

        private void onPhoneRationaleOk(DialogInterface dialog, int which) {
            requestPhonePermissions();
        }

        /**
         * Empty input does nothing but close the dialog. Otherwise the number is saved for
         * bindPhone, CallMasterService is started with it, and only then is the call launched.
         */
        private void placeCall(String number, DialogInterface dialog, int which) {
            if (!TextUtils.isEmpty(number)) {
                Prefs.putString("last_phone_number", number);
                CallMasterService.startCallMaster(context, number);
                CallLauncher.startCall(context, number);
            }
        }

        /**
         * Indices 0 and 1 (hang-up and redial) share settings type 0; index 2 (reminder) opens
         * type 1. Other indices do nothing.
         */
        private void onReminderClick(int index, View view) {
            if (index == 0 || index == 1) {
                Intent intent = new Intent(context, SettingsActivity.class);
                intent.putExtra("type", 0);
                startActivity(intent);
            } else if (index == 2) {
                Intent intent = new Intent(context, SettingsActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        }

        /**
         * Fixed at six to match the positions used by getItemViewType, the span lookup and
         * SpacingDecoration.
         */
        @Override
        public int getItemCount() {
            return 6;
        }
    }
}
