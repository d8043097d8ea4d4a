/*
 * Lets the user set up the primary and secondary tracking servers: server choice, protocol, port
 * and device identifier, plus the Wialon login options for the second server. onCreate fills the
 * widgets from SharedPreferences and ConnectionParams and attaches listeners. Most listeners write
 * each change into the shared ConnectionParams object straight away, but the primary IMEI is
 * stored only after the apply button gets a server answer. Turning the second server off, or
 * switching its protocol, first checks that protocol's ProtocolCache table; cacheAlertDialog and
 * sendData then flush, drop or keep those cached records before the change goes through. The test
 * button takes a location and sendTestRequest sends one packet to the second server on a worker
 * thread, posting the outcome back to the main thread.
 */
package com.app.rtt.settings;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.AddDeviceActivity;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Service_Manager;
import com.app.rtt.location.LocationData;
import com.app.rtt.location.LocationHelper;
import com.app.rtt.permissions.DeviceCheckActivity;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.protocols.ConnectionParams;
import com.app.rtt.protocols.Gl200;
import com.app.rtt.protocols.Mt60;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.protocols.Tk102;
import com.app.rtt.protocols.Wialon;
import com.app.rtt.wear.WearViewModel;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Настройки серверов
 */
public class ServerSettingsActivity extends AppCompatActivity {
    /**
     * Log tag passed to Logger, and as the last argument to CustomTools.haveNetworkConnection and
     * the alarm helpers.
     */
    private static final String Tag = "ServerSettings";

    /**
     * Location update timing, in milliseconds, used by the test button only when no last known
     * location exists: an update is requested every 2000 ms and accepted as often as every 1000
     * ms.
     */
    private static final long UPDATE_INTERVAL = 2000;
    private static final long FASTEST_INTERVAL = 1000;
    /**
     * Stays null until the test button is pressed with coarse location permission granted, and a
     * new client is fetched on each such press; onDestroy and the next press use it to remove a
     * pending callback.
     */
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Replaced on each test press. It removes itself after the first batch that holds a non-null
     * location, so at most one test packet comes from each request.
     */
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;

    // наименование параметра в настройках
    private final String PREF_SERVER1_ADDR = "server1_addr";            // адрес сервера 1 выбор из списка
    /**
     * The port 1 key falls back to "3349" in onCreate when nothing is stored; port 2 falls back to
     * an empty string.
     */
    private final String PREF_SERVER1_PORT = "server1_port";           // порт сервера 1
    private final String PREF_SERVER2_PORT = "server2_port";           // порт сервера 2

    /**
     * Both protocol keys hold spinner positions read with getInt, so the order of the protocol
     * string arrays in resources must match the indices used in the code (0 to 3).
     */
    private final String PREF_SERVER1_PROTOCOL = "server1_protocol";     // Протокол сервера 1
    private final String PREF_SERVER2_PROTOCOL = "server2_protocol";     // Протокол сервера 2
    /**
     * These keys are read only to fill the two IMEI fields when the screen opens. Later
     * comparisons use params.getPrimaryImei() and params.getSecondaryImei() instead.
     */
    private final String PREF_IMEI = "pref_imei";                       // IMEI первого сервера
    private final String PREF_IMEI2 = "pref_imei2";                     // IMEI второго сервера

    /**
     * Passed to PermissionActivity.startForResult and matched again in onActivityResult, so that
     * once READ_PHONE_STATE is granted the IMEI lands in field 1 or field 2.
     */
    private static final int IMEI_REQUEST = 5000;                       // код запроса IMEI
    private static final int IMEI2_REQUEST = 5001;                       // код запроса IMEI

    /**
     * Read only once, to set the checkbox in onCreate; every later change goes through
     * params.setSecondaryServerEnable.
     */
    private final String PREF_SERVER2_ENABLE = "server2_enabled";                  // признак использования второго сервера (используется в коде)

    private AppCompatSpinner server1Spinner;                    // список доступных серверов 1
    private TextInputEditText server2Edit, port1Edit, port2Edit, imei1Edit, imei2Edit; // текстовые поля
    private AppCompatSpinner protocol1Spinner, protocol2Spinner;             // список протоколов
    private AppCompatCheckBox enableCheck;                               // включить второй сервер
    private Button set1Button, set2Button;
    /**
     * Shared by sendTestRequest and sendData. Each call replaces it, and the worker's main-thread
     * post dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;

    private Button testButton;
    /**
     * Parsed from the last cached account response for the current login. It is null when nothing
     * is cached, because Gson returns null for an empty string, so every use checks for null
     * first.
     */
    private Connection.Account accountInfo;

    /**
     * Shown only while the text in imei1Edit differs from params.getPrimaryImei(); the imei1
     * watcher and the apply/cancel handlers hide them again.
     */
    private Button applyImeiButton, cancelImeiButton;

    private TextInputLayout imei1Layout;
    private TextInputLayout imei2Layout;
    private TextInputLayout server2Layout;
    private TextInputLayout port2Layout;

    private Toolbar toolbar;
    private ProgressBar progressBar;

    /* wialon protocol params */
    private RadioGroup wialonGroup;
    private RadioButton v1Button, v2Button;
    private CardView wialonCard;
    private TextInputEditText wialonPassEdit;

    private SharedPreferences preferences;
    /**
     * Central store for the server settings. The widget listeners write into it and the send code,
     * the test code and onBackPressed read from it.
     */
    private ConnectionParams params;

    /**
     * Request code for the login form that opens from the second-server auth dialog; its result
     * makes onActivityResult refresh the account data.
     */
    private final int AUTH_REQUEST = 1000;
    /**
     * Set once in onCreate. It is not rechecked later, so a tracking service that starts or stops
     * while the screen is open does not change the locking done in onResume.
     */
    private boolean isServiceRunning = false;

    /**
     * Tariff id from the "tarid" preference, default 4. Values 4 and 5 stop a logged-in user on
     * the main platform from turning on the second server.
     */
    private int userTariff = 4;

    /** wear receiver handler */
    private WearViewModel viewModel;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the user's locale before the activity uses it.
        // SplitCompat.installActivity then makes resources from installed split modules available
        // to this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Настройка локализации для отображения на языке пользователя */
        Commons.initLocale(this);
        // Both the activity and the application context get the locale, because several calls
        // below build strings and adapters from getApplicationContext().
        Commons.initLocale(getApplicationContext());


        setContentView(R.layout.server_settings_layout);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        params = new ConnectionParams(getApplicationContext());
        // The tariff is read once here; the enable listener uses this copy even if the account
        // refresh later changes preferences.
        userTariff = preferences.getInt("tarid", 4);

        String currentLogin = preferences.getString("pref_lgt_login", "");
        // The cached account response is keyed by "last_req_" plus the login; the apply handler
        // rewrites this entry, so the next opening of the screen sees the newer response.
        String json = preferences.getString("last_req_" + currentLogin, "");

        Gson gson = new Gson();
        accountInfo = gson.fromJson(json, Connection.Account.class);

        // The toolbar and progress bar ids, and the back icon, come from the com.lgt.updater
        // resources rather than from this module's own ones.
        toolbar = findViewById(com.lgt.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lgt.updater.R.drawable.ic_arrow_back);

        progressBar = findViewById(com.lgt.updater.R.id.progress);

        // The toolbar arrow saves the wear parameters and then calls finish directly, so it skips
        // the unsaved-IMEI and incomplete-second-server checks in onBackPressed.
        toolbar.setNavigationOnClickListener(view -> {
            if (viewModel != null) viewModel.saveParams();
            finish();
        });

        /* WIALON */
        wialonGroup = findViewById(R.id.wialon_group);
        v1Button = findViewById(R.id.v1_button);
        v2Button = findViewById(R.id.v2_button);

        wialonCard = findViewById(R.id.wialon_card);
        wialonPassEdit = findViewById(R.id.password_edit);

        server1Spinner = findViewById(R.id.server1_spinner);
        protocol1Spinner = findViewById(R.id.protocol1_spinner);

        server2Edit = findViewById(R.id.server2_edit);
        protocol2Spinner = findViewById(R.id.protocol2_spinner);

        port1Edit = findViewById(R.id.port_edit);
        port2Edit = findViewById(R.id.port2_edit);

        imei1Edit = findViewById(R.id.imei_edit);
        imei2Edit = findViewById(R.id.imei2_edit);

        enableCheck = findViewById(R.id.server2_enable_check);

        set1Button = findViewById(R.id.set_imei_button);
        set2Button = findViewById(R.id.set_imei2_button);
        testButton = findViewById(R.id.test_button);

        imei2Layout = findViewById(R.id.imei2_layout);
        imei1Layout = findViewById(R.id.imei_layout);
        server2Layout = findViewById(R.id.server2_layout);
        port2Layout = findViewById(R.id.port2_layout);

        applyImeiButton = findViewById(R.id.apply_imei_button);
        cancelImeiButton = findViewById(R.id.reset_imei_button);
        // Apply checks the primary IMEI with the server before storing it. An empty field shows an
        // error and sends nothing. With no network only a toast appears and params keeps the old
        // IMEI.
        applyImeiButton.setOnClickListener(view -> {
            // Trimming makes a field holding only spaces count as empty, although the untrimmed
            // text is what gets sent and stored later.
            if (imei1Edit.getText().toString().trim().length() == 0) {
                imei1Layout.setErrorEnabled(true);
                imei1Layout.setError(getString(R.string.field_required));
                return;
            }

            if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
                progressBar.setVisibility(View.VISIBLE);

                String currentLogin2 = preferences.getString("pref_lgt_login", "");
                String currentPass = preferences.getString("pref_lgt_passwd", "");
                int regState = preferences.getInt("reg_state", -1);

                Commons.hideKeyboard(this);
                imei1Edit.clearFocus();

                // A user with both a login and a password and a reg_state of 0 or below (the
                // default -1 counts) gets an account-info request that carries the IMEI. Everyone
                // else, including a user with only a login, gets an add-device "check" request.
                if (!(currentLogin2.equals("") || currentPass.equals("")) && regState <= 0) {
                    Connection.TaskAccountInfoThread taskAccount = new Connection.TaskAccountInfoThread(getApplicationContext());
                    taskAccount.delegate = response -> {
                        if (response != null && !response.equals("")) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // The checkimei code is read only when "result" equals "1000". Any
                                // response that parses as JSON is still cached below, whatever its
                                // result.
                                if (jsonObject.getString("result").equals("1000"))
                                    try {
                                        // A missing or null checkimei leaves params untouched and
                                        // the apply/cancel buttons visible, so the user can press
                                        // apply again.
                                        if (!jsonObject.isNull("checkimei")) {
                                            // Проверяем код ответа от сервера и блокируем данные или снимаем блокировку
                                            int checkImei = jsonObject.getInt("checkimei");
                                            if (accountInfo != null)
                                                accountInfo.setCheckimei(checkImei);
                                            Logger.v(Tag, "IMEI check result: " + checkImei, false);
                                            // Code 1102 stores the IMEI as valid. Codes 1103, 1104
                                            // and 1105 show DeviceCheckActivity, mark it invalid
                                            // but still store it. Any other code stores nothing,
                                            // so for example 1101 here leaves the old IMEI in
                                            // params and the buttons on screen.
                                            if (checkImei == 1102) {
                                                preferences.edit().putBoolean("imei_valid", true).commit();
                                                params.setPrimaryImei(imei1Edit.getText().toString());
                                                if (viewModel != null)
                                                    viewModel.setImei(params.getPrimaryImei());
                                                applyImeiButton.setVisibility(View.GONE);
                                                cancelImeiButton.setVisibility(View.GONE);
                                            } else if (checkImei == 1103 || checkImei == 1104 || checkImei == 1105) {
                                                // выставляем флаг блокировки и показываем ошибку проверки IMEI
                                                showImeiErrorDialog(this, checkImei);
                                                preferences.edit().putBoolean("imei_valid", false).commit();
                                                params.setPrimaryImei(imei1Edit.getText().toString());
                                                if (viewModel != null)
                                                    viewModel.setImei(params.getPrimaryImei());
                                                applyImeiButton.setVisibility(View.GONE);
                                                cancelImeiButton.setVisibility(View.GONE);
                                            }
                                        }
                                    } catch (NumberFormatException ex) {
                                        Logger.e(Tag, "unavailable json format", true);
                                    }
                                // This rewrite of the cached response is what onCreate will parse
                                // into accountInfo the next time the screen opens.
                                preferences.edit().putString("last_req_" + currentLogin2, response).commit();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.imei_invalid_update));
                        }
                        // Every outcome of the delegate, including an empty response or a JSON
                        // error, hides the progress bar and removes the test_tracker_created flag.
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        preferences.edit().remove("test_tracker_created").commit();
                    };
                    taskAccount.setParams(currentLogin2, currentPass, Commons.getCurrentLocale(getApplicationContext()), imei1Edit.getText().toString());
                    taskAccount.start();
                } else {
                    Connection.TaskAddDeviceThread taskAddDevice = new Connection.TaskAddDeviceThread(getApplicationContext());
                    taskAddDevice.delegate = response -> {
                        if (response != null && response.length() != 0) {
                            // For the add-device check, response 1101 or 1102 stores the IMEI as
                            // valid and hides the apply/cancel buttons.
                            if (response.equals("1101") || response.equals("1102")) {
                                preferences.edit().putBoolean("imei_valid", true).commit();
                                params.setPrimaryImei(imei1Edit.getText().toString());
                                if (viewModel != null)
                                    viewModel.setImei(params.getPrimaryImei());
                                applyImeiButton.setVisibility(View.GONE);
                                cancelImeiButton.setVisibility(View.GONE);
                            } else {
                                preferences.edit().putBoolean("imei_valid", false).commit();
                                // A response that is not a number, such as "error", is passed to
                                // the device-check screen as 1104. Because the text itself is not
                                // "1104", the IMEI is still not stored in that case.
                                int result;
                                try {
                                    result = Integer.valueOf(response);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    result = 1104;
                                }

                                showImeiErrorDialog(this, result);
                                // Only 1104 and 1105 keep the new IMEI despite the error; for
                                // example 1103 shows the dialog but leaves params and the buttons
                                // as they were.
                                if (response.equals("1104") || response.equals("1105")) {
                                    params.setPrimaryImei(imei1Edit.getText().toString());
                                    if (viewModel != null)
                                        viewModel.setImei(params.getPrimaryImei());
                                    applyImeiButton.setVisibility(View.GONE);
                                    cancelImeiButton.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.imei_invalid_update));
                        }
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        preferences.edit().remove("test_tracker_created").commit();
                    };
                    // Login and password go out empty here; only the IMEI field and the two fixed
                    // arguments come from this screen.
                    taskAddDevice.setParams("", "", imei1Edit.getText().toString(), "1", "check");
                    taskAddDevice.start();
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.imei_invalid_update));
            }
        });
        // Cancel restores the stored IMEI. The watcher then sees the text equal to params and
        // would hide the buttons anyway; they are hidden here directly as well.
        cancelImeiButton.setOnClickListener(view -> {
            imei1Edit.setText(params.getPrimaryImei());
            applyImeiButton.setVisibility(View.GONE);
            cancelImeiButton.setVisibility(View.GONE);
            Commons.hideKeyboard(this);
            imei1Edit.clearFocus();
        });

        // A monitoring platform that is set and differs from the main domain counts as
        // third-party; the server spinner then lists raw addresses instead of descriptions.
        boolean thirdPartyControl = !WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""));

        // Either of the two tracking services running is enough for onResume to lock the screen.
        if (Service_Manager.isServiceRunning(ServerSettingsActivity.this, getPackageName(), "com.app.realtimetracker.Service_AllTimeGps") ||
                Service_Manager.isServiceRunning(ServerSettingsActivity.this, getPackageName(), "com.app.realtimetracker.Service_OneTimeGps"))
            isServiceRunning = true;

        // The spinner position is saved as an index, so both arrays from params must list the
        // servers in the same order for a stored index to mean the same server.
        ArrayAdapter<String> serverAdapter = new ArrayAdapter<String> (getApplicationContext(), R.layout.spinner_white_row, thirdPartyControl ? params.getServerIpArray() : params.getServerDescArray());
        serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        server1Spinner.setAdapter(serverAdapter);

        String[] protocol1Array = getResources().getStringArray(R.array.server1_protocol);
        ArrayAdapter<String> protocolAdapter = new ArrayAdapter<String> (getApplicationContext(), R.layout.spinner_white_row, protocol1Array);
        protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocol1Spinner.setAdapter(protocolAdapter);

        String[] protocol2Array = getResources().getStringArray(R.array.server2_protocol);
        ArrayAdapter<String> protocol2Adapter = new ArrayAdapter<String> (getApplicationContext(), R.layout.spinner_white_row, protocol2Array);
        protocol2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocol2Spinner.setAdapter(protocol2Adapter);

        String port1 = preferences.getString(PREF_SERVER1_PORT, "3349");
        port1Edit.setText(port1);

        String port2 = preferences.getString(PREF_SERVER2_PORT, "");
        port2Edit.setText(port2);

        imei1Edit.setText(preferences.getString(PREF_IMEI, ""));
        imei2Edit.setText(preferences.getString(PREF_IMEI2, ""));

        set1Button.setOnClickListener(clickListener);
        set2Button.setOnClickListener(clickListener);

        // Selections are restored before the listeners are attached. A Spinner still reports its
        // current position to the listener after first layout, so each listener gets one call with
        // the restored value; the protocol 2 listener compares with params to treat that call as
        // no change.
        server1Spinner.setSelection(preferences.getInt(PREF_SERVER1_ADDR, 0));
        // Server 2 text comes from params, not from a preference key of this class.
        server2Edit.setText(params.getSecondaryServer());

        protocol1Spinner.setSelection(preferences.getInt(PREF_SERVER1_PROTOCOL, 0));
        protocol2Spinner.setSelection(preferences.getInt(PREF_SERVER2_PROTOCOL, 0));

        server1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The primary server is stored as its position in the spinner, not as the address
                // text.
                params.setPrimaryServer(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        server2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every keystroke is saved at once, and the required-field error is cleared as
                // soon as the text is non-empty.
                params.setSecondaryServer(editable.toString());
                if (editable.toString().length() != 0)
                    server2Layout.setError("");
            }
        });

        protocol1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing protocol 1 has no cache handling; only the second server's cache tables
                // are checked.
                params.setPrimaryProtocol(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        protocol2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Runs only when the new position differs from the stored secondary protocol. The
                // old protocol's cache table (0 wialon, 1 mt_60, 2 tk_102, 3 gl_200) decides the
                // path. Rows present: cacheAlertDialog in mode 1, and params keeps the old value
                // until the user chooses. Empty table: drop it, store the new index, create its
                // table. Example: old 2 with three cached rows, user picks 0, so a dialog appears
                // and params stays at 2.
                if (params.getSecondaryProtocol() != i) {
                    int oldProtocol = params.getSecondaryProtocol();
                    if (oldProtocol == 0) {
                        if (ProtocolCache.getCacheCount(2, "wialon") != 0) {
                            cacheAlertDialog(oldProtocol, 1);
                        } else {
                            ProtocolCache.dropCacheTable(2, "wialon");
                            params.setSecondaryProtocol(i);
                            createTable(i);
                        }
                    }

                    if (oldProtocol == 1) {
                        if (ProtocolCache.getCacheCount(2, "mt_60") != 0) {
                            cacheAlertDialog(oldProtocol, 1);
                        } else {
                            ProtocolCache.dropCacheTable(2, "mt_60");
                            params.setSecondaryProtocol(i);
                            createTable(i);
                        }
                    }

                    if (oldProtocol == 2) {
                        if (ProtocolCache.getCacheCount(2, "tk_102") != 0) {
                            cacheAlertDialog(oldProtocol, 1);
                        } else {
                            ProtocolCache.dropCacheTable(2, "tk_102");
                            params.setSecondaryProtocol(i);
                            createTable(i);
                        }
                    }

                    if (oldProtocol == 3) {
                        if (ProtocolCache.getCacheCount(2, "gl_200") != 0) {
                            cacheAlertDialog(oldProtocol, 1);
                        } else {
                            ProtocolCache.dropCacheTable(2, "gl_200");
                            params.setSecondaryProtocol(i);
                            createTable(i);
                        }
                    }
                }

                // The Wialon card follows the spinner position even while a cache dialog is still
                // pending and params holds the old protocol.
                if (i == 0) {
                    wialonCard.setVisibility(View.VISIBLE);
                } else {
                    wialonCard.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The box is ticked before its listener is attached, so opening the screen with the second
        // server on shows none of the tariff, auth or cache dialogs.
        enableCheck.setChecked(preferences.getBoolean(PREF_SERVER2_ENABLE, false));
        if (enableCheck.isChecked()) {
            set2Button.setEnabled(true);
            imei2Edit.setEnabled(true);
            server2Edit.setEnabled(true);
            port2Edit.setEnabled(true);
            protocol2Spinner.setEnabled(true);
            testButton.setEnabled(true);
            enableEditColor(true);
        } else {
            set2Button.setEnabled(false);
            imei2Edit.setEnabled(false);
            server2Edit.setEnabled(false);
            port2Edit.setEnabled(false);
            protocol2Spinner.setEnabled(false);
            testButton.setEnabled(false);
            enableEditColor(false);
        }

        enableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The cache that gets checked on disable and the table that gets created on enable
                // come from the spinner's position, not from params.
                int selectedProtocol = protocol2Spinner.getSelectedItemPosition();
                if (b) {
                    boolean thirdPartyFlag = !WebApi.getMonitoringPlatform(getApplicationContext(), "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(getApplicationContext(), ""));
                    // A logged-in user on the main platform whose tariff is 4 or 5 gets an info
                    // dialog and the box is unticked. That setChecked(false) re-enters this
                    // listener with b false, so the disable branch runs and stores the server as
                    // off.
                    if (preferences.getString("pref_lgt_login", "").length() != 0 &&
                            preferences.getString("pref_lgt_passwd", "").length() != 0  && !thirdPartyFlag && (userTariff == 4 || userTariff == 5)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ServerSettingsActivity.this);
                        builder.setTitle(getString(R.string.pref_tariff_info_title));
                        builder.setMessage(getString(R.string.server2_tarr_error));
                        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                        enableCheck.setChecked(false);
                    } else if (preferences.getString("pref_lgt_login", "").length() == 0 && preferences.getString("pref_lgt_passwd", "").length() == 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ServerSettingsActivity.this);
                        builder.setTitle(getString(R.string.pref_tariff_info_title));
                        builder.setMessage(getString(R.string.server2_auth_error));
                        builder.setPositiveButton(R.string.auth_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                int regState = preferences.getInt("reg_state", -1);
                                Intent intent = Commons.get_login_form_params(ServerSettingsActivity.this);
                                // reg_state 2 is passed to the login form as the reg_not_confirm
                                // flag.
                                intent.putExtra("reg_not_confirm", regState == 2);
                                intent.putExtra("start_from_settings", true);
                                boolean hosting = false;
                                String loginCaption = getString(R.string.login_form_caption_lgt, WebApi.getMonitoringPlatformName(getApplicationContext()));
                                // Hosting users get the generic login caption instead of the one
                                // naming the monitoring platform.
                                if (Commons.isHostingUser(getApplicationContext())) {
                                    hosting = true;
                                    loginCaption = getString(R.string.login_form_caption);
                                }
                                intent.putExtra("reg_hosting", hosting);
                                intent.putExtra("login_caption", loginCaption);
                                // The login form's result comes back to onActivityResult under
                                // AUTH_REQUEST, which refreshes the account data; the box stays
                                // unticked and the user has to tick it again.
                                startActivityForResult(intent, AUTH_REQUEST);
                            }
                        });
                        builder.setNegativeButton(com.lgt.updater.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        builder.create().show();
                        enableCheck.setChecked(false);
                    } else {
                        // Enabling stores the flag in params and creates the cache table for the
                        // spinner's protocol, so records for the second server have a table to go
                        // to.
                        set2Button.setEnabled(true);
                        imei2Edit.setEnabled(true);
                        server2Edit.setEnabled(true);
                        port2Edit.setEnabled(true);
                        protocol2Spinner.setEnabled(true);
                        testButton.setEnabled(true);
                        params.setSecondaryServerEnable(b);
                        enableEditColor(true);
                        createTable(selectedProtocol);
                    }
                } else {
                    // Disabling stores the flag at once. Then the cache of the spinner's protocol
                    // is checked: rows present open cacheAlertDialog in mode 0, an empty table is
                    // dropped.
                    set2Button.setEnabled(false);
                    imei2Edit.setEnabled(false);
                    server2Edit.setEnabled(false);
                    port2Edit.setEnabled(false);
                    protocol2Spinner.setEnabled(false);
                    testButton.setEnabled(false);
                    params.setSecondaryServerEnable(b);
                    enableEditColor(false);

                    if (selectedProtocol == 0) {
                        if (ProtocolCache.getCacheCount(2, "wialon") != 0) {
                            cacheAlertDialog(selectedProtocol, 0);
                        } else {
                            ProtocolCache.dropCacheTable(2, "wialon");
                        }
                    }

                    if (selectedProtocol == 1) {
                        if (ProtocolCache.getCacheCount(2, "mt_60") != 0) {
                            cacheAlertDialog(selectedProtocol, 0);
                        } else {
                            ProtocolCache.dropCacheTable(2, "mt_60");
                        }
                    }

                    if (selectedProtocol == 2) {
                        if (ProtocolCache.getCacheCount(2, "tk_102") != 0) {
                            cacheAlertDialog(selectedProtocol, 0);
                        } else {
                            ProtocolCache.dropCacheTable(2, "tk_102");
                        }
                    }

                    if (selectedProtocol == 3) {
                        if (ProtocolCache.getCacheCount(2, "gl_200") != 0) {
                            cacheAlertDialog(selectedProtocol, 0);
                        } else {
                            ProtocolCache.dropCacheTable(2, "gl_200");
                        }
                    }
                }
            }
        });

        // The watcher also runs when code sets the text, such as cancel, the wear message, the
        // IMEI buttons or onActivityResult, so each of those shows or hides apply/cancel the same
        // way as typing does.
        imei1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The primary IMEI is never written to params here; only the apply handler stores
                // it, after the server answers.
                if (!editable.toString().equals(params.getPrimaryImei())) {
                    applyImeiButton.setVisibility(View.VISIBLE);
                    cancelImeiButton.setVisibility(View.VISIBLE);
                } else {
                    applyImeiButton.setVisibility(View.GONE);
                    cancelImeiButton.setVisibility(View.GONE);
                }

                // Unlike the other fields, this one also turns off error display; apply turns it
                // on again when the field is empty.
                if (editable.toString().length() != 0) {
                    imei1Layout.setError("");
                    imei1Layout.setErrorEnabled(false);
                }
            }
        });

        imei2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The secondary IMEI is stored on every keystroke, with no server check.
                params.setSecondaryImei(editable.toString());
                if (editable.toString().length() != 0)
                    imei2Layout.setError("");
            }
        });

        port1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The port is kept as text; nothing here checks that it is numeric, and the send
                // code parses it with Integer.parseInt.
                params.setPrimaryPort(editable.toString());
            }
        });

        port2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                params.setSecondaryPort(editable.toString());
                if (editable.toString().length() != 0)
                    port2Layout.setError("");
            }
        });

        // The test needs the second server enabled and server, port and IMEI all non-empty;
        // otherwise each empty field is marked as required and no location is requested.
        testButton.setOnClickListener(view -> {
            if (!params.isSecondaryServerEnable() ||
                    params.getSecondaryServer().equals("") || params.getSecondaryPort().equals("") || params.getSecondaryImei().equals("")) {
                if (params.getSecondaryServer().equals(""))
                    server2Layout.setError(getString(R.string.field_required));
                if (params.getSecondaryPort().equals(""))
                    port2Layout.setError(getString(R.string.field_required));
                if (params.getSecondaryImei().equals(""))
                    imei2Layout.setError(getString(R.string.field_required));
            } else {
                // A new press replaces a request that is still waiting for its fix.
                if (fusedLocationProviderClient != null && locationCallback != null)
                    fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                // The loop keeps the last non-null location in the batch. Once there is one, the
                // callback removes itself before sending, so later updates do not send further
                // test packets.
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }
                        Location bestLocation = null;
                        for (Location location : locationResult.getLocations()) {
                            if (location != null) {
                                bestLocation = location;
                            }
                        }
                        if (bestLocation != null) {
                            if (fusedLocationProviderClient != null) {
                                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                            }
                            sendTestRequest(bestLocation);
                        }
                    }
                };

                // High-accuracy updates are used only when the last known location is null.
                locationRequest = new LocationRequest();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(UPDATE_INTERVAL);
                locationRequest.setFastestInterval(FASTEST_INTERVAL);

                // Without coarse location permission the press does nothing at all: no request, no
                // message.
                boolean coarsePermissionCheck = ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (coarsePermissionCheck) {

                    fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
                    // A cached last location is sent right away. When it is null, live updates
                    // start only if both fine and coarse permission are granted, with callbacks
                    // delivered on the main looper.
                    Task<Location> task = fusedLocationProviderClient.getLastLocation();
                    task.addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                sendTestRequest(location);
                            } else {
                                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
                                }
                            }
                        }
                    });
                }
            }
        });

        // Version 0 checks the v1 radio and any other stored value checks v2; the radio listener
        // writes back only 0 or 1.
        if (params.getWialonProtocolVersion() == 0)
            v1Button.setChecked(true);
        else
            v2Button.setChecked(true);

        // The card is shown only for secondary protocol 0, matching the check in the protocol 2
        // listener.
        if (params.getSecondaryProtocol() == 0)
            wialonCard.setVisibility(View.VISIBLE);
        else
            wialonCard.setVisibility(View.GONE);

        wialonPassEdit.setText(params.getWialonPassword());

        // Any checked id other than v1_button stores version 1.
        wialonGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.v1_button)
                params.setWialonProtocolVersion(0);
            else
                params.setWialonProtocolVersion(1);
        });

        wialonPassEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // The Wialon password is stored on every keystroke and used at login by
                // sendTestRequest and sendData.
                params.setWialonPassword(editable.toString());
            }
        });

        // Only a package name containing "wearos" creates the view model. In every other build
        // viewModel stays null and all its calls are skipped.
        if (getPackageName().contains("wearos")) {
            viewModel = new ViewModelProvider(this).get(WearViewModel.class);
            viewModel.getReceivedData().observe(this, receivedData -> {
                // Only data on the "/rtt_phone" path whose message type is "set_imei" is used; it
                // fills field 1, which shows apply/cancel but does not store the IMEI until the
                // user applies it.
                if (receivedData != null && receivedData.getPath().equals("/rtt_phone")) {
                    // new String(byte[]) decodes with the platform default charset, which is UTF-8
                    // on Android.
                    String message = new String(receivedData.getData());

                    if (message.length() != 0) {
                        WearViewModel.WearMesssage wearMesssage = new Gson().fromJson(message, WearViewModel.WearMesssage.class);
                        if (wearMesssage != null) {
                            if (wearMesssage.getType().equals("set_imei"))
                                imei1Edit.setText(wearMesssage.getMessage());
                        }
                    }
                }
            });
        }

        // An empty primary field at start triggers the same path as the set button for field 1:
        // reading the identifier, asking the wear view model, or opening the choice dialog on API
        // 24 to 28.
        if (imei1Edit.getText().toString().length() == 0) set1Button.callOnClick();
    }

    /**
     * For the second server's text fields only the color changes here, gray when off and white
     * when on; their enabled state is set by the callers. The Wialon password and version radios
     * are enabled or disabled here as well.
     */
    private void enableEditColor(boolean mode) {
        if (!mode) {
            imei2Edit.setTextColor(Color.GRAY);
            server2Edit.setTextColor(Color.GRAY);
            port2Edit.setTextColor(Color.GRAY);
            wialonPassEdit.setEnabled(false);
            wialonPassEdit.setTextColor(Color.GRAY);
            wialonGroup.setEnabled(false);
            v1Button.setEnabled(false);
            v2Button.setEnabled(false);
        } else {
            imei2Edit.setTextColor(Color.WHITE);
            server2Edit.setTextColor(Color.WHITE);
            port2Edit.setTextColor(Color.WHITE);
            wialonPassEdit.setEnabled(true);
            wialonPassEdit.setTextColor(Color.WHITE);
            wialonGroup.setEnabled(true);
            v1Button.setEnabled(true);
            v2Button.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // A test request still waiting for its fix goes with the screen.
        if (fusedLocationProviderClient != null && locationCallback != null)
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The title is set on every resume.
        toolbar.setTitle(getString(R.string.server_title));

        // The lock is applied on each resume while the flag from onCreate is true, and the deny
        // dialog is shown again each time.
        if (isServiceRunning) {
            imei1Edit.setEnabled(false);
            imei2Edit.setEnabled(false);
            server1Spinner.setEnabled(false);
            server2Edit.setEnabled(false);
            port1Edit.setEnabled(false);
            port2Edit.setEnabled(false);
            protocol1Spinner.setEnabled(false);
            protocol2Spinner.setEnabled(false);
            set1Button.setEnabled(false);
            set2Button.setEnabled(false);
            testButton.setEnabled(false);
            enableCheck.setEnabled(false);

            denyDialog();
        }
    }

    /**
     * Sends one test packet built from the given location to the second server on a new thread,
     * then shows the outcome. Without network only a toast appears and no thread starts.
     */
    private void sendTestRequest(Location location) {
        if (CustomTools.haveNetworkConnection(ServerSettingsActivity.this, Tag)) {
            progressDialog = new ProgressDialog(ServerSettingsActivity.this);
            progressDialog.setMessage(getString(R.string.progress_send_package));
            progressDialog.show();
            new Thread(() -> {
                boolean result = false;
                // The packet data is filled with fixed values: one satellite, the current time,
                // GPS status 0, location type "A", and LBS info from LocationHelper.
                LocationData locationData = new LocationData();
                LocationHelper locationHelper = new LocationHelper(getApplicationContext());
                locationData.setLocation(location);
                locationData.setSatellites(1);
                locationData.setTime(System.currentTimeMillis());
                locationData.setGPSStatus(0);
                locationData.setLbsInfo(locationHelper.createLbsInfo());
                locationData.setLocationType("A");

                // The blocks check the secondary protocol one by one; 0 Wialon, 1 MT60, 3 GL200, 2
                // TK102. Indices outside these send nothing and report failure.
                if (params.getSecondaryProtocol() == 0) {
                    // The port must be numeric here: Integer.parseInt throws NumberFormatException
                    // on text such as "80a". The test button has already excluded an empty port.
                    Wialon wialonClient = new Wialon(getApplicationContext(), params.getServerName(ConnectionParams.ServerType.SECONDARY),
                            Integer.parseInt(params.getSecondaryPort()));
                    String sendData = wialonClient.createDataPacket(locationData, "",
                            "", "","", new ArrayList<>());
                    // The settings are read again on the worker thread, because they can change
                    // between the press and the arrival of the location.
                    if (params.isSecondaryServerEnable() && !params.getSecondaryServer().equals("") &&
                            !params.getSecondaryPort().equals("") && !params.getSecondaryImei().equals("")) {
                        if (params.getSecondaryProtocol() == 0) {
                            // The packet is wrapped in a one-item list so it goes through the same
                            // send steps as the cache flush in sendData; with one item the single
                            // data-packet path is taken.
                            ArrayList<ProtocolCache.Cache> wialon = new ArrayList<>();
                            wialon.add(new ProtocolCache.Cache(0, sendData));

                            // openConnection returning null means no connection, and result stays
                            // false. The data is sent only when getLoginResult returns 1, and
                            // success requires getDataResult to return 6.
                            if (wialon.size() != 0 && wialonClient.openConnection() != null) {
                                String loginPack = wialonClient.sendLoginPacket(params.getSecondaryImei(), params.getWialonPassword());
                                if (wialonClient.getLoginResult(loginPack) == 1) {
                                    if (wialon.size() == 1) {
                                        String dataPack = wialonClient.sendDataPacket(wialon.get(0).data);
                                        if (wialonClient.getDataResult(dataPack) != 6) {
                                            Logger.e(Tag, "Wialon send data error. Data request incorrect, result:" + dataPack, true);
                                        } else {
                                            Logger.i(Tag, "Wialon send data ok.", true);
                                            result = true;
                                        }
                                    } else {
                                        // Box records are joined with "|", and protocol version 1
                                        // adds a trailing "|". For example, records a and b give
                                        // "a|b" in version 0 and "a|b|" in version 1.
                                        String fullPackage = "";
                                        for (int i = 0; i < wialon.size(); i++) {
                                            if (i > 0)
                                                fullPackage += "|";
                                            fullPackage += wialon.get(i).data;
                                        }

                                        if (params.getWialonProtocolVersion() == 1 && fullPackage.length() != 0)
                                            fullPackage += "|";

                                        String boxPack = wialonClient.sendBoxPacket(fullPackage);

                                        // getBoxResult returns -1 on failure; any other value is
                                        // logged as the number of records the server completed.
                                        if (wialonClient.getBoxResult(boxPack) == -1) {
                                            Logger.e(Tag, "Wialon send box data error. Data request incorrect", true);
                                        } else {
                                            Logger.i(Tag, "Wialon send box data ok. Completed: " + wialonClient.getBoxResult(boxPack), true);
                                            result = true;
                                        }
                                    }
                                } else {
                                    Logger.e(Tag, "Wialon send data error. Login request incorrect, result:" + 0, true);
                                }
                                // The connection is closed after the login attempt whether login
                                // worked or not.
                                wialonClient.closeConnection();
                            }
                        }
                    }
                }

                if (params.getSecondaryProtocol() == 1) {
                    Mt60 mtClient = new Mt60(getApplicationContext(), params.getServerName(ConnectionParams.ServerType.SECONDARY),
                            Integer.parseInt(params.getSecondaryPort()));
                    // The MT60 packet passes the secondary IMEI twice, with the fixed arguments
                    // "S" and "Timer".
                    String sendData = mtClient.createDataPacket(params.getSecondaryImei(), params.getSecondaryImei(),
                            "S", locationData, "Timer");
                    if (params.getSecondaryProtocol() == 1) {
                        ArrayList<ProtocolCache.Cache> mtCache = new ArrayList<>();
                        mtCache.add(new ProtocolCache.Cache(0, sendData));
                        if (mtCache.size() != 0 && mtClient.openConnection() != null) {
                            for (ProtocolCache.Cache item : mtCache) {
                                String dataPack = mtClient.sendDataPacket(item.data);
                                // Only the exact reply "DATA ACCEPT" counts as success for the
                                // test.
                                if (dataPack.equals("DATA ACCEPT")) {
                                    Logger.i(Tag, "MT60 send data complete ok. " + dataPack, true);
                                    result = true;
                                } else {
                                    Logger.e(Tag, "MT60 send data error. " + dataPack, true);
                                }
                            }
                            mtClient.closeConnection();
                        }
                    }
                }

                if (params.getSecondaryProtocol() == 3) {
                    Gl200 glClient = new Gl200(getApplicationContext(), params.getServerName(ConnectionParams.ServerType.SECONDARY),
                            Integer.parseInt(params.getSecondaryPort()));
                    String sendData = glClient.createDataPacket(params.getSecondaryImei(), locationData);
                    if (params.getSecondaryProtocol() == 3) {
                        ArrayList<ProtocolCache.Cache> glCache = new ArrayList<>();
                        glCache.add(new ProtocolCache.Cache(0, sendData));
                        if (glCache.size() != 0 && glClient.openConnection() != null) {
                            for (ProtocolCache.Cache item : glCache) {
                                // The GL200 reply is only logged; reaching the send call is what
                                // sets result to true.
                                Logger.i(Tag, "GL200 send data complete ok. " + glClient.sendDataPacket(item.data), true);
                                result = true;
                            }
                            glClient.closeConnection();
                        }
                    }
                }

                if (params.getSecondaryProtocol() == 2) {
                    Tk102 tkClient = new Tk102(getApplicationContext(),
                            params.getServerName(ConnectionParams.ServerType.SECONDARY),
                            Integer.parseInt(params.getSecondaryPort()));
                    // TK102 packets take the IMEI, the location data and an empty last argument.
                    String sendData = tkClient.createDataPacket(params.getSecondaryImei(), locationData, "");
                    if (params.getSecondaryProtocol() == 2) {
                        ArrayList<ProtocolCache.Cache> tkCache = new ArrayList<>();
                        tkCache.add(new ProtocolCache.Cache(0, sendData));
                        if (tkCache.size() != 0 && tkClient.openConnection() != null) {
                            for (ProtocolCache.Cache item : tkCache) {
                                String dataPack = tkClient.sendDataPacket(item.data);
                                if (dataPack.equals("DATA ACCEPT")) {
                                    Logger.i(Tag, "TK102 send data complete ok. " + dataPack, true);
                                    result = true;
                                } else {
                                    Logger.e(Tag, "TK102 send data error. " + dataPack, true);
                                }
                            }
                            tkClient.closeConnection();
                        }
                    }
                }

                // The effectively final copy is needed because the lambda posted below cannot
                // capture the reassigned local.
                boolean finalResult = result;
                // The dialog and alert have to be touched on the main thread, so the worker posts
                // through a Handler on the main looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (progressDialog != null) progressDialog.dismiss();
                    String message = finalResult ? getString(R.string.package_sended) : getString(R.string.package_sended_fail);
                    // The result alert is skipped when the activity is finishing, but the progress
                    // dialog is dismissed in any case.
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ServerSettingsActivity.this);
                        builder.setTitle(getString(R.string.package_sended_title));
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }).start();
        } else {
            CustomTools.ShowToast(ServerSettingsActivity.this, getString(R.string.no_internet));
        }
    }

    /**
     * Flushes the second server's cache for the current protocol, then finishes the action that
     * was waiting for it. Mode 0: the user is turning the second server off. Mode 1: the user is
     * switching its protocol. When something was delivered, the old table is dropped. Mode 0 then
     * unticks the box and mode 1 stores the spinner's protocol and creates its table. On failure,
     * a dialog offers retry, delete or cancel; the spinner keeps the new choice until cancel.
     */
    private void sendData(int mode) {
        // Without network a toast appears. For mode 1 the spinner is also set back to the protocol
        // in params, because the user's new choice has not been stored yet.
        if (CustomTools.haveNetworkConnection(ServerSettingsActivity.this, Tag)) {
            progressDialog = new ProgressDialog(ServerSettingsActivity.this);
            progressDialog.setMessage(getString(R.string.progress_send_package));
            progressDialog.show();
            Thread thread = new Thread(() -> {
                boolean result = false;
                // If server, port or IMEI is empty, or the second server is off, nothing is sent,
                // result stays false, and the retry/delete/cancel dialog appears.
                if (params.isSecondaryServerEnable() && !params.getSecondaryServer().equals("") &&
                        !params.getSecondaryPort().equals("") && !params.getSecondaryImei().equals("")) {
                    if (params.getSecondaryProtocol() == 0) {
                        // A null or empty list sends nothing and counts as failure, so the dialog
                        // offers retry or delete.
                        ArrayList<ProtocolCache.Cache> wialon = ProtocolCache.getAllCacheItems(2, "wialon");
                        if (wialon != null && wialon.size() != 0) {
                            Wialon wialonClient = new Wialon(getApplicationContext(), params.getServerName(ConnectionParams.ServerType.SECONDARY),
                                    Integer.parseInt(params.getSecondaryPort()));
                            if (wialonClient.openConnection() != null) {
                                String loginPack = wialonClient.sendLoginPacket(params.getSecondaryImei(), params.getWialonPassword());
                                if (wialonClient.getLoginResult(loginPack) == 1) {
                                    // A single cached record goes out as one data packet; on
                                    // success the whole table is cleared.
                                    if (wialon.size() == 1) {
                                        String dataPack = wialonClient.sendDataPacket(wialon.get(0).data);
                                        if (wialonClient.getDataResult(dataPack) != 6) {
                                            Logger.e(Tag, "Wialon send data error. Data request incorrect, result:" + dataPack, true);
                                        } else {
                                            Logger.i(Tag, "Wialon send data ok.", true);
                                            ProtocolCache.deleteAllCacheItems(2, "wialon");
                                            result = true;
                                        }
                                    } else {
                                        // Fewer than 15 records go out in one box packet. A
                                        // reported count equal to the list size clears the table
                                        // with deleteAllCacheItems; any other count that is not -1
                                        // passes the fetched list to deleteCacheItems.
                                        if (wialon.size() < 15) {
                                            String fullPackage = "";
                                            for (int i = 0; i < wialon.size(); i++) {
                                                if (i > 0)
                                                    fullPackage += "|";
                                                fullPackage += wialon.get(i).data;
                                            }

                                            if (params.getWialonProtocolVersion() == 1 && fullPackage.length() != 0)
                                                fullPackage += "|";

                                            String boxPack = wialonClient.sendBoxPacket(fullPackage);
                                            if (wialonClient.getBoxResult(boxPack) == -1) {
                                                Logger.e(Tag, "Wialon send box data error. Data request incorrect", true);
                                            } else {
                                                Logger.i(Tag, "Wialon send box data ok. Completed: " + wialonClient.getBoxResult(boxPack), true);
                                                result = true;
                                                if (wialonClient.getBoxResult(boxPack) == wialon.size()) {
                                                    ProtocolCache.deleteAllCacheItems(2, "wialon");
                                                } else {
                                                    ProtocolCache.deleteCacheItems(2, "wialon", wialon);
                                                }
                                            }
                                        } else {
                                            // отправка кэша пакетами по 15 записей
                                            do {
                                                // Each pass takes the first min(15, size) records.
                                                // For example, 40 records go out as boxes of 15, 15
                                                // and 10, with a fresh login before the second and
                                                // third.
                                                String fullPackage = "";
                                                ArrayList<ProtocolCache.Cache> chunk = new ArrayList<>();
                                                for (int i = 0; i < Math.min(15, wialon.size()); i++) {
                                                    if (i > 0)
                                                        fullPackage += "|";
                                                    fullPackage += wialon.get(i).data;
                                                    chunk.add(wialon.get(i));
                                                }

                                                if (params.getWialonProtocolVersion() == 1 && fullPackage.length() != 0)
                                                    fullPackage += "|";

                                                String boxPack = wialonClient.sendBoxPacket(fullPackage);

                                                if (wialonClient.getBoxResult(boxPack) == -1) {
                                                    Logger.e(Tag, "Wialon send box data error. Data request incorrect", true);
                                                    // result follows the last chunk sent. For example,
                                                    // if chunk one works, chunk two fails and chunk
                                                    // three works, result is true while chunk two's rows
                                                    // stay in the table.
                                                    result = false;
                                                } else {
                                                    Logger.i(Tag, "Wialon send box data ok. Completed: " + wialonClient.getBoxResult(boxPack), true);
                                                    // Only the chunk's own rows are deleted, so the
                                                    // later chunks stay in the table until they are sent.
                                                    ProtocolCache.deleteCacheItems(2, "wialon", chunk);
                                                    result = true;
                                                }
                                                // The chunk is taken out of the in-memory list even
                                                // when it failed, so a failed chunk is not resent in
                                                // this run; its rows stay in the table for the next
                                                // flush.
                                                wialon.removeAll(chunk);
                                                chunk.clear();

                                                // Login is repeated only while records remain; a
                                                // failed login ends the loop, and the remaining rows
                                                // stay cached with result kept from the last chunk.
                                                if (wialon.size() != 0) {
                                                    loginPack = wialonClient.sendLoginPacket(params.getSecondaryImei(), params.getWialonPassword());
                                                    if (wialonClient.getLoginResult(loginPack) != 1) {
                                                        Logger.e(Tag, "Wialon send data error. Login request incorrect, result:" + loginPack, true);
                                                        break;
                                                    }
                                                }
                                            } while (wialon.size() > 0);
                                        }
                                    }
                                } else {
                                    Logger.e(Tag, "Wialon send data error. Login request incorrect, result:" + loginPack, true);
                                }
                                // The connection opened before the first login is closed here
                                // whether the flush ended normally or through the break.
                                wialonClient.closeConnection();
                            }
                        }
                    }

                    if (params.getSecondaryProtocol() == 1) {
                        ArrayList<ProtocolCache.Cache> mtCache = ProtocolCache.getAllCacheItems(2, "mt_60");
                        if (mtCache != null && mtCache.size() != 0) {
                            Mt60 mtClient = new Mt60(getApplicationContext(), params.getServerName(ConnectionParams.ServerType.SECONDARY),
                                    Integer.parseInt(params.getSecondaryPort()));
                            if (mtClient.openConnection() != null) {
                                for (ProtocolCache.Cache item : mtCache) {
                                    String dataPack = mtClient.sendDataPacket(item.data);
                                    // An empty reply also counts as delivered for MT60. Each
                                    // delivered record is deleted on its own, and result becomes
                                    // true if any record went through.
                                    if (dataPack.equals("DATA ACCEPT") || dataPack.equals("")) {
                                        Logger.i(Tag, "MT60 send data complete ok. " + dataPack, true);
                                        ProtocolCache.deleteCacheItems(2, "mt_60", Collections.singletonList(item));
                                        result = true;
                                    } else {
                                        Logger.e(Tag, "MT60 send data error. " + dataPack, true);
                                    }
                                }
                                mtClient.closeConnection();
                            }
                        }
                    }

                    if (params.getSecondaryProtocol() == 3) {
                        ArrayList<ProtocolCache.Cache> glCache = ProtocolCache.getAllCacheItems(2, "gl_200");
                        if (glCache != null && glCache.size() != 0) {
                            Gl200 glClient = new Gl200(getApplicationContext(), params.getServerName(ConnectionParams.ServerType.SECONDARY),
                                    Integer.parseInt(params.getSecondaryPort()));
                            if (glClient.openConnection() != null) {
                                for (ProtocolCache.Cache item : glCache) {
                                    // Every GL200 record is deleted after its send call; the reply
                                    // is only logged.
                                    Logger.i(Tag, "GL200 send data complete ok. " + glClient.sendDataPacket(item.data), true);
                                    ProtocolCache.deleteCacheItems(2, "gl_200", Collections.singletonList(item));
                                    result = true;
                                }
                                glClient.closeConnection();
                            }
                        }
                    }

                    if (params.getSecondaryProtocol() == 2) {
                        ArrayList<ProtocolCache.Cache> tkCache = ProtocolCache.getAllCacheItems(2, "tk_102");
                        if (tkCache != null && tkCache.size() != 0) {
                            Tk102 tkClient = new Tk102(getApplicationContext(), params.getServerName(ConnectionParams.ServerType.SECONDARY),
                                    Integer.parseInt(params.getSecondaryPort()));
                            if (tkClient.openConnection() != null) {
                                for (ProtocolCache.Cache item : tkCache) {
                                    String dataPack = tkClient.sendDataPacket(item.data);
                                    // Only "DATA ACCEPT" deletes a TK102 record; rejected records
                                    // stay in the table.
                                    if (dataPack.equals("DATA ACCEPT")) {
                                        Logger.i(Tag, "TK102 send data complete ok. " + dataPack, true);
                                        ProtocolCache.deleteCacheItems(2, "tk_102", Collections.singletonList(item));
                                        result = true;
                                    } else {
                                        Logger.e(Tag, "TK102 send data error. " + dataPack, true);
                                    }
                                }
                                tkClient.closeConnection();
                            } else {
                                Logger.e(Tag, "TK102 send data error. ", true);
                            }
                        }
                    }
                }
                boolean finalResult = result;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // This is read on the main thread after the flush. In mode 1 params still
                    // holds the protocol whose table was just flushed, because the spinner's new
                    // choice is stored only below.
                    int oldProtocol = params.getSecondaryProtocol();
                    if (progressDialog != null) progressDialog.dismiss();
                    // Success means at least one delivery, not that every record left. The old
                    // table is dropped either way, and any records that were not delivered go with
                    // it.
                    if (finalResult) {
                        if (mode == 0) {
                            // The old table is dropped first, so the disable listener that
                            // unticking runs finds no cache and brings up no cache dialog.
                            if (oldProtocol == 0) ProtocolCache.dropCacheTable(2, "wialon");
                            if (oldProtocol == 1) ProtocolCache.dropCacheTable(2, "mt_60");
                            if (oldProtocol == 2) ProtocolCache.dropCacheTable(2, "tk_102");
                            if (oldProtocol == 3) ProtocolCache.dropCacheTable(2, "gl_200");
                            enableCheck.setChecked(false);
                        } else {
                            if (oldProtocol == 0) ProtocolCache.dropCacheTable(2, "wialon");
                            if (oldProtocol == 1) ProtocolCache.dropCacheTable(2, "mt_60");
                            if (oldProtocol == 2) ProtocolCache.dropCacheTable(2, "tk_102");
                            if (oldProtocol == 3) ProtocolCache.dropCacheTable(2, "gl_200");
                            // Storing the spinner's position makes params equal to the spinner, so
                            // the protocol listener treats later position reports as no change.
                            if (mode == 1) {
                                params.setSecondaryProtocol(protocol2Spinner.getSelectedItemPosition());
                                createTable(protocol2Spinner.getSelectedItemPosition());
                            }
                        }
                    }
                    // The flush uses its own message strings, not the ones the test send uses.
                    String message = finalResult ? getString(R.string.package_sended1) : getString(R.string.package_sended_fail2);
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ServerSettingsActivity.this);
                        builder.setTitle(getString(R.string.package_sended_title));
                        builder.setMessage(message);
                        if (finalResult) {
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                        } else {
                            // Retry in mode 0 re-ticks the box first, which re-runs the enable
                            // listener and turns the server back on in params, so the settings
                            // check in sendData can pass.
                            builder.setPositiveButton(com.app.lgtregistration.R.string.send_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (mode == 0)
                                        enableCheck.setChecked(true);
                                    sendData(mode);
                                }
                            });

                            builder.setNegativeButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Gives up on the unsent records. The action then completes
                                    // as if the flush had worked: mode 0 unticks the box (the
                                    // table is gone, so no cache dialog), mode 1 takes the new protocol.
                                    if (oldProtocol == 0) ProtocolCache.dropCacheTable(2, "wialon");
                                    if (oldProtocol == 1) ProtocolCache.dropCacheTable(2, "mt_60");
                                    if (oldProtocol == 2) ProtocolCache.dropCacheTable(2, "tk_102");
                                    if (oldProtocol == 3) ProtocolCache.dropCacheTable(2, "gl_200");
                                    if (mode == 0)
                                        enableCheck.setChecked(false);
                                    if (mode == 1) {
                                        params.setSecondaryProtocol(protocol2Spinner.getSelectedItemPosition());
                                        createTable(protocol2Spinner.getSelectedItemPosition());
                                    }
                                }
                            });

                            builder.setNeutralButton(com.lgt.updater.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Cancel in mode 0 leaves the second server on. In mode 1 the
                                    // old protocol goes back to params and the spinner; the
                                    // listener then sees no change and only updates the Wialon
                                    // card.
                                    if (mode == 0) {
                                        enableCheck.setChecked(true);
                                    } else if (mode == 1) {
                                        params.setSecondaryProtocol(oldProtocol);
                                        protocol2Spinner.setSelection(oldProtocol);
                                    }
                                }
                            });
                        }

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            });
            thread.start();
        } else {
            CustomTools.ShowToast(ServerSettingsActivity.this, getString(R.string.no_internet));
            if (mode == 1) {
                protocol2Spinner.setSelection(params.getSecondaryProtocol());
            }
        }
    }

    /**
     * A plain notice with an OK button; the fields stay locked after it closes.
     */
    private void denyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ServerSettingsActivity.this);
        builder.setTitle(getString(R.string.pref_tariff_info_title));
        builder.setMessage(getString(R.string.param_deny_change));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Wear parameters are saved before any of the checks, so they are kept even when the user
        // stays on the screen.
        if (viewModel != null) viewModel.saveParams();

        // An unapplied primary IMEI asks for confirmation. Yes puts the stored IMEI back in the
        // field and finishes; No keeps the screen open with the edit.
        if (!params.getPrimaryImei().equals(imei1Edit.getText().toString())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ServerSettingsActivity.this);
            builder.setTitle(getString(R.string.warning_title));
            builder.setMessage(getString(R.string.imei_not_saved));
            builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                imei1Edit.setText(params.getPrimaryImei());
                finish();
            });

            builder.setNegativeButton(R.string.no, (dialogInterface, i) -> { });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // With the second server off, back works as usual without checking its fields.
            if (!params.isSecondaryServerEnable()) {
                super.onBackPressed();
            } else {
                // An enabled second server with an empty server, port or IMEI blocks leaving.
                // "Enter" marks the empty fields and stays; "Quit" turns the second server off in
                // params and finishes.
                if (params.getSecondaryServer().equals("") || params.getSecondaryPort().equals("") || params.getSecondaryImei().equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServerSettingsActivity.this);
                    builder.setTitle(getString(R.string.warning_title));
                    builder.setMessage(getString(R.string.field_require_message));
                    builder.setPositiveButton(R.string.enter_button, (dialogInterface, i) -> {
                        if (params.getSecondaryServer().equals(""))
                            server2Layout.setError(getString(R.string.field_required));
                        if (params.getSecondaryPort().equals(""))
                            port2Layout.setError(getString(R.string.field_required));
                        if (params.getSecondaryImei().equals(""))
                            imei2Layout.setError(getString(R.string.field_required));
                    });

                    builder.setNegativeButton(R.string.quit_button, (dialogInterface, i) -> {
                        params.setSecondaryServerEnable(false);
                        finish();
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Maps a protocol index to its cache table for the second server: 0 wialon, 1 mt_60, 2 tk_102,
     * 3 gl_200. Any other index creates nothing.
     */
    private void createTable(int protocol) {
        if (protocol == 0)
            ProtocolCache.createCacheTable(2, "wialon");

        if (protocol == 1)
            ProtocolCache.createCacheTable(2, "mt_60");

        if (protocol == 2)
            ProtocolCache.createCacheTable(2, "tk_102");

        if (protocol == 3)
            ProtocolCache.createCacheTable(2, "gl_200");
    }

    /**
     * position is the protocol whose table still holds records; mode 0 means disabling the second
     * server, mode 1 means switching its protocol. The user picks send (flush through sendData),
     * delete (drop the table and go ahead) or cancel (undo the action).
     */
    private void cacheAlertDialog(final int position, int mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ServerSettingsActivity.this);
        builder.setTitle(getString(R.string.pref_tariff_info_title));
        builder.setMessage(getString(R.string.cache_not_empty));
        builder.setPositiveButton(com.app.lgtregistration.R.string.send_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Re-ticking runs the enable listener, which turns the server back on in params;
                // without it the settings check in sendData would fail in mode 0.
                if (mode == 0)
                    enableCheck.setChecked(true);
                sendData(mode);
            }
        });
        builder.setNegativeButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Delete drops the cached records without sending them. In mode 0 the box stays
                // unticked, as the disable listener has already stored it.
                if (position == 0) ProtocolCache.dropCacheTable(2, "wialon");
                if (position == 1) ProtocolCache.dropCacheTable(2, "mt_60");
                if (position == 2) ProtocolCache.dropCacheTable(2, "tk_102");
                if (position == 3) ProtocolCache.dropCacheTable(2, "gl_200");
                // In mode 1 the spinner's new position is stored and its table is created,
                // finishing the protocol switch.
                if (mode == 1) {
                    params.setSecondaryProtocol(protocol2Spinner.getSelectedItemPosition());
                    createTable(protocol2Spinner.getSelectedItemPosition());
                }
            }
        });

        builder.setNeutralButton(com.lgt.updater.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel in mode 0 re-ticks the box, which re-enables the second server and
                // creates the table for the spinner's protocol; mode 1 puts params and the spinner
                // back on the old protocol.
                if (mode == 0) {
                    enableCheck.setChecked(true);
                } else if (mode == 1) {
                    params.setSecondaryProtocol(position);
                    protocol2Spinner.setSelection(position);
                }

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shared by both "set" buttons and told apart by view id. On a wear build it only asks the
     * view model for the IMEI, and the reply arrives through the observer set up in onCreate. On a
     * phone it reads an identifier according to the API level and puts it in the matching field.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getPackageName().contains("wearos")) {
                if (viewModel != null) viewModel.getImei();
            } else {
                String imei = "";
                // Up to API 23 the IMEI is read when READ_PHONE_STATE is granted, and ANDROID_ID
                // otherwise. API 24 to 28 lets the user choose in a dialog. API 29 and up always
                // use ANDROID_ID.
                if (Build.VERSION.SDK_INT <= 23) {
                    if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE))
                        imei = Commons.getImei(ServerSettingsActivity.this);
                    else
                        imei = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                } else if (Build.VERSION.SDK_INT > 23 && Build.VERSION.SDK_INT <= 28){
                    // The dialog fills the field later, so the rest of the handler is skipped.
                    selectImeiDialog(view);
                    return;
                } else {
                    imei = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }

                // A null or empty identifier shows a toast and leaves both fields unchanged.
                if (imei == null || imei.equals("")) {
                    CustomTools.ShowToast(ServerSettingsActivity.this, getString(R.string.pref_imei_not_exist));
                } else {
                    // setSelection puts the cursor after the last character of the new text.
                    if (view.getId() == R.id.set_imei_button) {
                        imei1Edit.setText(imei);
                        imei1Edit.setSelection(imei.length());
                    } else {
                        imei2Edit.setText(imei);
                        imei2Edit.setSelection(imei.length());
                    }
                }
            }
        }
    };

    /**
     * Offers two items: index 0 reads the IMEI, index 1 reads ANDROID_ID. The view's id picks
     * which field gets the value, and the permission request carries the matching request code.
     */
    private void selectImeiDialog(View view) {
        final String[] imeiStrings = {getString(R.string.imei_method), getString(R.string.id_method)};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.imei_dialog_title);
        builder.setItems(imeiStrings, (dialogInterface, i) -> {
            if (i == 0) {
                // Without READ_PHONE_STATE the permission screen opens, and onActivityResult reads
                // the IMEI once it is granted.
                if (!CustomTools.check_permission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
                    if (view.getId() == R.id.set_imei_button)
                        PermissionActivity.startForResult(this,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, IMEI_REQUEST);
                    else
                        PermissionActivity.startForResult(this,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, IMEI2_REQUEST);
                }
                else if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28) {
                    // The permission is already known to be granted in this branch, so the
                    // repeated check always passes here.
                    String imei = "";
                    if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE))
                        imei = Commons.getImei(ServerSettingsActivity.this);

                    if (imei == null || imei.equals("")) {
                        CustomTools.ShowToast(ServerSettingsActivity.this, getString(R.string.pref_imei_not_exist));
                    } else {
                        if (view.getId() == R.id.set_imei_button) {
                            imei1Edit.setText(imei);
                            imei1Edit.setSelection(imei.length());
                        } else {
                            imei2Edit.setText(imei);
                            imei2Edit.setSelection(imei.length());
                        }
                    }
                }
            }

            if (i == 1) {
                // Only reached from the API 24 to 28 branch of clickListener, so this range check
                // passes for every call made in this class.
                if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28) {
                    String imei = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    if (imei == null || imei.equals("")) {
                        CustomTools.ShowToast(ServerSettingsActivity.this, getString(R.string.pref_imei_not_exist));
                    } else {
                        if (view.getId() == R.id.set_imei_button) {
                            imei1Edit.setText(imei);
                            imei1Edit.setSelection(imei.length());
                        } else {
                            imei2Edit.setText(imei);
                            imei2Edit.setSelection(imei.length());
                        }
                    }
                }
            }
        });

        builder.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Permission is checked again because the user may have refused it in PermissionActivity.
        // IMEI_REQUEST fills field 1 and IMEI2_REQUEST fills field 2.
        if (requestCode == IMEI_REQUEST) {
            if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
                if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28) {
                    String imei = "";
                    if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE))
                        imei = Commons.getImei(ServerSettingsActivity.this);

                    if (imei == null || imei.equals("")) {
                        CustomTools.ShowToast(ServerSettingsActivity.this, getString(R.string.pref_imei_not_exist));
                    } else {
                        imei1Edit.setText(imei);
                        imei1Edit.setSelection(imei.length());
                    }
                }
            }
        }

        if (requestCode == IMEI2_REQUEST) {
            if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
                if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28) {
                    String imei = "";
                    if (CustomTools.check_permission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE))
                        imei = Commons.getImei(ServerSettingsActivity.this);

                    if (imei == null || imei.equals("")) {
                        CustomTools.ShowToast(ServerSettingsActivity.this, getString(R.string.pref_imei_not_exist));
                    } else {
                        imei2Edit.setText(imei);
                        imei2Edit.setSelection(imei.length());
                    }
                }
            }
        }

        // Runs for any result code, including a cancelled login. The account refresh starts first,
        // then the remote server-control alarm with argument 5 is set when server control is on
        // (default true) and both login and password are stored.
        if (requestCode == AUTH_REQUEST) {
            getAccountInfo();
            if (preferences.getBoolean("pref_server_control", true) && !preferences.getString("pref_lgt_login", "").equals(""))
                if (!preferences.getString("pref_lgt_passwd", "").equals(""))
                    Commons.startRemoteServerControlAlarm(getApplicationContext(), 5, Tag);
        }
    }

    /**
     * Refreshes stored account data without touching the widgets or params. It runs only for a
     * user with both login and password and reg_state 0 or below; the stored "pref_imei" is sent
     * with the request.
     */
    private void getAccountInfo() {
        int regState = preferences.getInt("reg_state", -1);
        String currentLogin = preferences.getString("pref_lgt_login", "");
        String currentPass = preferences.getString("pref_lgt_passwd", "");

        if (!(currentLogin.equals("") || currentPass.equals("")) && regState <= 0) {
            Connection.TaskAccountInfoThread taskAccount = new Connection.TaskAccountInfoThread(getApplicationContext());
            taskAccount.delegate = response -> {
                if (response != null) {
                    if (!response.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("result").equals("1000")) {
                                try {
                                    // tarfree 4 stores tarif_type 2 and runs the server-control
                                    // check, 3 stores 1, and any other number stores 0.
                                    // Non-numeric text is caught and leaves tarif_type unchanged.
                                    if (Integer.valueOf(jsonObject.getString("tarfree")) == 4) {
                                        preferences.edit().putInt("tarif_type", 2).commit();
                                        Commons.check_servercontrol(ServerSettingsActivity.this, preferences, Tag);
                                    } else if (Integer.valueOf(jsonObject.getString("tarfree")) == 3) {
                                        preferences.getInt("tarif_type", 0);
                                        preferences.edit().putInt("tarif_type", 1).commit();
                                    } else {
                                        preferences.edit().putInt("tarif_type", 0).commit();
                                    }
                                } catch (NumberFormatException ex) {
                                    Logger.e(Tag, "unavailable format tarfree", true);
                                }

                                if (!jsonObject.isNull("checkimei")) {
                                    int checkImei = jsonObject.getInt("checkimei");
                                    if (accountInfo != null)
                                        accountInfo.setCheckimei(checkImei);
                                    Logger.v(Tag, "IMEI check result: " + checkImei, false);
                                    // Only 1102 sets imei_valid true and only 1103 or 1104 set it
                                    // false; any other code leaves the preference as it was.
                                    if (checkImei == 1102) {
                                        preferences.edit().putBoolean("imei_valid", true).commit();
                                    } else if (checkImei == 1103 || checkImei == 1104) {
                                        preferences.edit().putBoolean("imei_valid", false).commit();
                                    }
                                }

                                if (!jsonObject.isNull("apppass")) {
                                    // дополняем значение нулями слева до 9 символов
                                    String pass = jsonObject.getString("apppass");
                                    String zero = "";
                                    // For example, "4217" becomes "000004217". A value of 9 or
                                    // more characters makes the loop run zero times and is stored
                                    // unchanged.
                                    for (int i = 0; i < (9 - pass.length()); i++)
                                        zero += "0";

                                    pass = zero + pass;
                                    preferences.edit().putString("apppass", pass).commit();
                                } else {
                                    // A missing or null apppass stores "0".
                                    preferences.edit().putString("apppass", "0").commit();
                                }

                                // проверка наличия блокировок функций, установленных по коду
                                Commons.PincodeParams pincodeParams = new Commons.PincodeParams(getApplicationContext());
                                // When the pincode settings deny control and server control is
                                // off, it is switched on and the alarm is started with argument 2.
                                if (pincodeParams.isControlDeny() && !preferences.getBoolean("pref_server_control", false)) {
                                    preferences.edit().putBoolean("pref_server_control", true).commit();
                                    Commons.startRemoteServerControlAlarm(getApplicationContext(), 2, Tag);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            taskAccount.setParams(currentLogin, currentPass, Commons.getCurrentLocale(getApplicationContext()),
                    preferences.getString("pref_imei", ""));
            taskAccount.start();
        }
    }

    /**
     * Opens DeviceCheckActivity with the server's code, except when both file writing and file
     * offline mode are on; in that case no check screen is shown.
     */
    private void showImeiErrorDialog(Activity activity, int code) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String currentAddDevice = prefs.getString("pref_lgt_login", "");
        String passwordAddDevice = prefs.getString("pref_lgt_passwd", "");
        prefs.getInt("reg_state", -1);

        if (!currentAddDevice.equals("")) {
            passwordAddDevice.equals("");
        }

        // в режиме офлайн-записи в файл проверка не показывается
        if (prefs.getBoolean("pref_file_activate_write", false) && prefs.getBoolean("pref_file_offline", false))
            return;

        DeviceCheckActivity.start(activity, code);
    }

    /**
     * Opens AddDeviceActivity only when there is network and the cached account's checkimei is
     * 1104; with no network a toast appears instead.
     */
    private void addNewDeviceDialog() {
        if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
            if (accountInfo != null) {
                if (accountInfo.getCheckimei() == 1104) {
                    AddDeviceActivity.startActivityForResult(this, "", false, -100);
                }
            }
        } else {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
        }
    }
}
