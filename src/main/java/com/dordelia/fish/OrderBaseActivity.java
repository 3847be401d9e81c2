/*
 * Shows the current order as a list of items with editable counts, plus a contact form for sending
 * it, split into two tabs when the layout provides a TabHost. Rows come from the content
 * provider's order URI through an anonymous CategoryAdapter, and their listeners write count
 * changes and removals to DatabaseHelper, after which the total label is recomputed from
 * db.getBuyOffer. Form fields mirror string keys in the default SharedPreferences. The boolean
 * offer_scheduled key switches the submit button between sending and cancelling, and a preference
 * listener keeps the screen in step with that key. While resumed, a broadcast receiver on the
 * package-name action shows a dialog chosen by the status extra it receives.
 */
package com.dordelia.fish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Space;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dordelia.R;
import com.dordelia.fish.db.DaggerContentProvider;
import com.dordelia.fish.db.DatabaseHelper;

import java.util.AbstractMap;
import java.util.HashMap;

import net.simonvt.numberpicker.NumberPicker;

/**
 * The inner listener classes are non-static, so they reach db, categoryAdapter, mTracker and the
 * view lookups of this activity instance.
 */
public class OrderBaseActivity extends SherlockFragmentActivity {


    private static final String TAG = "RD.ORDER";
    /**
     * A new receiver is built in every onResume and unregistered in onPause, so it is only
     * registered while the activity is in the foreground. It stays null until the first onResume.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Helper obtained in onCreate; every count change, removal and total calculation in this class
     * goes through it.
     */
    private DatabaseHelper db;
    private CheckBox saveFormCheckBox;
    private SharedPreferences mSP;
    /**
     * Created in onCreate before the first updateTexts call. updateTexts and RemoveListener later
     * give it new cursors.
     */
    private CategoryAdapter categoryAdapter;
    /**
     * Null when the layout has no tabHost; then no tabs are built and the list gets no footer
     * button.
     */
    private TabHost tabs;
    /**
     * Created in onCreate and used by onStart and SendOrderClickListener, so it exists before
     * either of them runs.
     */
    private Tracker mTracker;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        switch (menuItem.getItemId()) {
            // The action bar home icon goes up to the parent activity; every other item is left to
            // the superclass.
            case android.R.id.home:
// app icon in action bar clicked; go home
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.buy_form);


        mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Buy")
                .setAction("Invoke")
                .setValue(1)
                .build());

        tabs = (TabHost) findViewById(R.id.tabHost);
        if (tabs != null) {
            // setup() must run before addTab when a TabHost is found by id rather than hosted by a
            // TabActivity.
            tabs.setup();
            TabHost.TabSpec spec;
            spec = tabs.newTabSpec("tag1");
            spec.setContent(R.id.tab1);
            spec.setIndicator(getString(R.string.menu_order));
            tabs.addTab(spec);
            spec = tabs.newTabSpec("tag2");
            spec.setContent(R.id.tab2);
            spec.setIndicator(getString(R.string.order_tab_form));
            tabs.addTab(spec);
            // Tab 0 holds the item list and tab 1 the contact form; the footer button built below
            // switches to tab 1.
            tabs.setCurrentTab(0);
        }
        db = DatabaseHelper.getInstance(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The footer is added here, and setAdapter runs only at the end of onCreate, so the footer
        // is in place before the adapter is set.
        ListView listView = (ListView) findViewById(R.id.listView);
        if (tabs != null) {
            Button button = new Button(this);
            LinearLayout frame = new LinearLayout(this);
            // The frame keeps LinearLayout's default horizontal orientation, so this 20 by 20
            // pixel spacer sits to the left of the button rather than above it.
            Space spacer = new Space(this);
            spacer.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
            frame.addView(spacer);
            // Full width, height fitted to content.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The frame's parent is the ListView, so it needs AbsListView params; the button's
            // parent is the frame, so it takes LinearLayout params.
            AbsListView.LayoutParams params2 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            button.setText(getString(R.string.order_button));
            button.setBackgroundResource(R.drawable.button_bkg);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tabs.setCurrentTab(1);
                }
            });
            frame.setLayoutParams(params2);
            params.setMargins(0, 20, 0, 0);
            button.setPadding(0,10,0,10);
            button.setTextSize(20);
            button.setLayoutParams(params);
            frame.addView(button);
            listView.addFooterView(frame);
        }
        // Queries all columns and rows of the order URI with no selection or sort order. The
        // anonymous subclass supplies the row layout and binds each row's widgets.
        categoryAdapter = new CategoryAdapter(this, getContentResolver().query(Uri.parse(DaggerContentProvider.URI_BASE + "order/"), null, null, null, null), true) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.order, parent, false);
            }

            @Override
            public void bindView(final View view, final Context context, final Cursor cursor) {
                super.bindView(view, context, cursor);
                int index = cursor.getPosition();
                // Rows alternate by cursor position: position 0 gets translucent black, position 1
                // translucent grey, and so on, both with alpha 0x50.
                if (index % 2 == 1) {
                    view.setBackgroundColor(0x50aaaaaa);
                } else {
                    view.setBackgroundColor(0x50000000);
                }

                TextView textView = (TextView) view.findViewById(R.id.textView);
                textView.setText(cursor.getString(cursor.getColumnIndex("name")));
                // INVISIBLE, unlike GONE, keeps the button's space, so row layouts stay aligned.
                view.findViewById(R.id.imageButton).setVisibility(View.INVISIBLE);
                NumberPicker count = null;
                final TextView price = (TextView) view.findViewById(R.id.price);
                if (null != count) {
                    count.setMaxValue(10);
                    count.setMinValue(1);
                    count.setFocusable(true);
                    count.setFocusableInTouchMode(true);
                    count.setValue(cursor.getInt(cursor.getColumnIndex("count")));
                    count.setOnValueChangedListener(new CountChangeListener(cursor.getInt(cursor.getColumnIndex("_id")), price, cursor.getDouble(cursor.getColumnIndex("price"))));
                } else {
                    // Rows are recycled, so each bind attaches new plus, minus and editor
                    // listeners that carry the current row's _id and unit price. The plus button
                    // passes mod +1 and the minus button passes mod -1.
                    EditText text = (EditText) view.findViewById(R.id.order_edit);
                    view.findViewById(R.id.order_plus).setOnClickListener(new CustomChangeList(cursor.getInt(cursor.getColumnIndex("_id")), price, cursor.getDouble(cursor.getColumnIndex("price")), text, 1));
                    view.findViewById(R.id.order_minus).setOnClickListener(new CustomChangeList(cursor.getInt(cursor.getColumnIndex("_id")), price, cursor.getDouble(cursor.getColumnIndex("price")), text, -1));
                    text.setOnEditorActionListener(new EditCheckList(cursor.getInt(cursor.getColumnIndex("_id")), price, cursor.getDouble(cursor.getColumnIndex("price"))));
                    // The field shows the stored count. A change is written only through the plus
                    // or minus buttons or an editor action, not while the user types.
                    text.setText(Integer.toString(cursor.getInt(cursor.getColumnIndex("count"))));
                }

                // The unit price is a double, so the line total prints with a decimal: price 12.5
                // and count 2 show as 25.0p, and price 10 with count 3 shows as 30.0p.
                price.setText(cursor.getDouble(cursor.getColumnIndex("price")) * cursor.getInt(cursor.getColumnIndex("count")) + "p");
                // The remove button asks for confirmation before the row's _id is deleted from the
                // order.
                view.findViewById(R.id.remove).setOnClickListener(new RemoveListener(cursor.getInt(cursor.getColumnIndex("_id"))));
                // Params are set on every bind so that both recycled and new rows span the list
                // width.
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
        };

        saveFormCheckBox = (CheckBox) findViewById(R.id.form_save_form);

        // The same preference store holds the form fields, save_form, offer_scheduled and
        // current_offer.
        mSP = PreferenceManager.getDefaultSharedPreferences(this);
        // updateTexts calls categoryAdapter.changeCursor, so the adapter must be created above
        // before this call.
        updateTexts(mSP.getBoolean("offer_scheduled", false));
        // save_form defaults to true, so unless the user has unchecked it, a send saves the form.
        // The box is checked here, before its change listener is attached, so this initial state
        // is not written back.
        saveFormCheckBox.setChecked(mSP.getBoolean("save_form", true));
        // Re-runs updateTexts whenever offer_scheduled changes, including commits made by this
        // activity's own send and cancel listeners.
        mSP.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key.equals("offer_scheduled")) {
                    updateTexts(prefs.getBoolean("offer_scheduled", false));
                }
            }
        });

        // The choice is committed at once, so it survives the activity being closed without a
        // send.
        saveFormCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cButton, boolean isChecked) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OrderBaseActivity.this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("save_form", isChecked);
                editor.commit();
            }
        });

        // Clears the nine text keys and reloads the form. The keys now exist with empty values, so
        // updateForm reads those instead of its defaults. The country spinner falls back to entry
        // 0 unless some later array entry equals the stored value.
        findViewById(R.id.form_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OrderBaseActivity.this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("adress", "");
                editor.putString("city", "");
                editor.putString("comments", "");
                editor.putString("country", "");
                editor.putString("email", "");
                editor.putString("fristName", "");
                editor.putString("postalIndex", "");
                editor.putString("lastName", "");
                editor.putString("phone","");
                editor.commit();
                updateForm();
            }
        });

        // Fills the form from preferences and shows the total before the list is attached.
        updateForm();
        updateTotalPrice();

        listView.setAdapter(categoryAdapter);
    }

    @Override
    protected void onResume() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a status extra reads as -2 and gets the same error dialog as
                // an explicit -2.
                int status = intent.getIntExtra("status", -2);
                // default is written before case -2, but Java matches case labels by value, so -2
                // still reaches its own block. default handles every other status, such as 0 or 1.
                switch (status) {
                    case -1: {
                        FragmentManager fm = getSupportFragmentManager();
                        new DialogFragment() {
                            @Override
                            public Dialog onCreateDialog(Bundle savedInstanceState) {
                                // Status -1: Yes starts DatabaseUpdaterService with data=update
                                // and leaves the activity open, and No finishes the activity.
                                Dialog dialog = new AlertDialog.Builder(OrderBaseActivity.this)
                                        .setTitle(getString(R.string.order_mismatch_catalog))
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Intent intent = new Intent(OrderBaseActivity.this, DatabaseUpdaterService.class);
                                                intent.putExtra("data", "update");
                                                startService(intent);
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                            }
                                        })
                                        .create();
                                return dialog;
                            }
                        }.show(fm, "1");
                        break;
                    }
                    default: {
                        FragmentManager fm = getSupportFragmentManager();
                        new DialogFragment() {
                            @Override
                            public Dialog onCreateDialog(Bundle savedInstanceState) {
                                // Any other status: Yes finishes the activity, and No only
                                // dismisses the dialog and stays on the order screen.
                                Dialog dialog = new AlertDialog.Builder(OrderBaseActivity.this)
                                        .setTitle(getString(R.string.order_send_title))
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                            }
                                        })
                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .create();
                                return dialog;
                            }
                        }.show(fm, "1");
                        break;
                    }
                    case -2: {
                        FragmentManager fm = getSupportFragmentManager();
                        new DialogFragment() {
                            @Override
                            public Dialog onCreateDialog(Bundle savedInstanceState) {
                                // This dialog has a fixed title and a single button, which
                                // finishes the activity.
                                Dialog dialog = new AlertDialog.Builder(OrderBaseActivity.this)
                                        .setTitle("Возникла ошибка. Заказ будет отправлен позже.")
                                        .setPositiveButton("Скрыть", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                            }
                                        })
                                        .create();
                                return dialog;
                            }
                        }.show(fm, "1");
                        break;
                    }
                }
            }
        };
        // The filter's action is the package name, so only broadcasts sent with exactly that
        // action string arrive here.
        registerReceiver(mReceiver, new IntentFilter(getPackageName()));

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; each pause removes the receiver that the
        // preceding resume created.
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    /**
     * Switches the form_ok button and the form title between the ready-to-send and sending states.
     * Each call replaces the button's single click listener, so the button either sends or
     * cancels, never both. The method then reloads the order list.
     */
    private void updateTexts(boolean offerScheduled) {
        Button button = (Button) findViewById(R.id.form_ok);
        if (!offerScheduled) {
            TextView tv = (TextView) findViewById(R.id.textView);
            tv.setText(getString(R.string.form_title));
            button.setText(getString(R.string.form_ok));
            button.setOnClickListener(new SendOrderClickListener());
        } else {
            button.setText(getString(R.string.order_sending));
            TextView tv = (TextView) findViewById(R.id.textView);
            tv.setText(getString(R.string.form_title_loading));
            button.setOnClickListener(new CancelOrderListener());
        }
        // Re-queries the same URI as onCreate, so the list reflects any rows changed while the
        // state flipped.
        categoryAdapter.changeCursor(getContentResolver().query(Uri.parse(DaggerContentProvider.URI_BASE + "order/"), null, null, null, null));
    }

    /**
     * Copies the stored form values into the views. Keys that were never saved show as empty
     * fields.
     */
    private void updateForm() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        putString(R.id.form_adress, "adress", sp);
        putString(R.id.form_city, "city", sp);
        putString(R.id.form_comments, "comments", sp);
        Spinner spinner = (Spinner) findViewById(R.id.form_country);
        // The default applies only when the key is absent. After a form clear, the key holds an
        // empty string and that value is used instead.
        String s = sp.getString("country", "Russia");
        String[] stringArray = getResources().getStringArray(R.array.countries);
        // The scan runs from the last entry down. A match leaves i at that entry's index, and no
        // match leaves i at 0, the first entry.
        int i = stringArray.length - 1;
        for (; i > 0; i--) {
            if (s.equals(stringArray[i]))
                break;
        }
        spinner.setSelection(i);
        putString(R.id.form_email, "email", sp);
        putString(R.id.form_frist, "fristName", sp);
        putString(R.id.form_index, "postalIndex", sp);
        putString(R.id.form_last, "lastName", sp);
        putString(R.id.form_phone, "phone", sp);
    }

    /**
     * The id must name an EditText. The stored value, or an empty string when the key is absent,
     * replaces the field's text.
     */
    private void putString(int id, String key, SharedPreferences sp) {
        EditText text = (EditText) findViewById(id);
        text.setText(sp.getString(key, ""));
    }

    /**
     * Returns the field's current text as typed; the send listener checks only the email and phone
     * values.
     */
    private String extractString(int id) {
        EditText text = (EditText) findViewById(id);
        return text.getText().toString();
    }


    /**
     * sum is an int, and each += narrows the running total back to int. Items at 12.5×3 and 0.75×1
     * therefore give 37 after the first step and (int)37.75 = 37 after the second. A null or empty
     * cursor gives 0. The cursor is closed before returning.
     */
    private void updateTotalPrice() {
        Cursor cursor = db.getBuyOffer(PreferenceManager.getDefaultSharedPreferences(this));
        int sum = 0;
        if (cursor != null && cursor.moveToFirst())
            do {
                sum += cursor.getDouble(cursor.getColumnIndex("price")) * cursor.getLong(cursor.getColumnIndex("count"));
            } while (cursor.moveToNext());
        if (cursor != null)
            cursor.close();
        TextView tv = (TextView) findViewById(R.id.total_price);
        tv.setText(sum + " pуб.");
    }

    /**
     * Uses the same loop and truncation as updateTotalPrice but returns the value, which the send
     * listener reports as the analytics event value.
     */
    private int getTotalPrice() {
        Cursor cursor = db.getBuyOffer(PreferenceManager.getDefaultSharedPreferences(this));
        int sum = 0;
        if (cursor != null && cursor.moveToFirst())
            do {
                sum += cursor.getDouble(cursor.getColumnIndex("price")) * cursor.getLong(cursor.getColumnIndex("count"));
            } while (cursor.moveToNext());
        if (cursor != null)
            cursor.close();
        return sum;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Sends a screen view on every start, including each return from the background.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Handles the editor action on a row's count field. It writes the typed count for this row
     * under current_offer (default 1), then refreshes the row's line total and the overall total.
     */
    private class EditCheckList implements TextView.OnEditorActionListener {
        private final TextView priceView;
        private final double price;
        private final int offerId;

        public EditCheckList(int offerId, TextView priceView, double price) {
            this.offerId = offerId;
            this.priceView = priceView;
            this.price = price;
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Empty or non-numeric text leaves the count as it is. Unlike the plus/minus buttons,
            // this path does not reject zero. Returning true consumes the editor action.
            int newVal;
            try {
                newVal = Integer.parseInt(textView.getText().toString());
            } catch (NumberFormatException e) {
                return false;
            }
            db.changeOrderCount(offerId, newVal, PreferenceManager.getDefaultSharedPreferences(OrderBaseActivity.this).getInt("current_offer", 1));
            // Here the line total takes the price_suf string resource as its suffix, while
            // bindView and the plus and minus buttons append a literal "p".
            priceView.setText(price * newVal + getString(R.string.price_suf));
            updateTotalPrice();
            return true;
        }
    }

    /**
     * mod is +1 or -1 as passed from bindView. The new count is worked out from the field's
     * current text, not from the database.
     */
    private class CustomChangeList implements View.OnClickListener {
        private final TextView priceView;
        private final EditText text;
        private int offerId;
        private double price;
        private int mod;

        public CustomChangeList(int offerId, TextView priceView, double price, EditText text, int mod) {
            this.offerId = offerId;
            this.priceView = priceView;
            this.price = price;
            this.text = text;
            this.mod = mod;
        }

        @Override
        public void onClick(View view) {
            // A field that is empty or holds non-digits leaves the count as it is.
            int newVal;
            try {
                newVal = Integer.parseInt(text.getText().toString()) + mod;
            } catch (NumberFormatException e) {
                return;
            }
            // Exactly zero is ignored. With the field at 1, minus gives 0 and nothing changes, so
            // a row cannot be brought to zero here and removal goes through RemoveListener. With
            // the field at 2, plus gives 3, which is stored and shown.
            if(newVal != 0) {
                // The database is written first; the row text and the overall total are then
                // updated to match.
                db.changeOrderCount(offerId, newVal, PreferenceManager.getDefaultSharedPreferences(OrderBaseActivity.this).getInt("current_offer", 1));
                priceView.setText(price * newVal + "p");
                text.setText("" + newVal);
                updateTotalPrice();
            }
        }
    }

    /**
     * Attached to form_ok while offer_scheduled is true. Confirming clears the flag and returns
     * the screen to the send state, and declining keeps it as is.
     */
    private class CancelOrderListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            FragmentManager fm = getSupportFragmentManager();
            new DialogFragment() {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    Dialog dialog = new AlertDialog.Builder(OrderBaseActivity.this)
                            .setTitle(getString(R.string.order_dialog_cancel))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OrderBaseActivity.this);
                                    // This commit also notifies the preference listener from
                                    // onCreate, which reacts to offer_scheduled.
                                    sp.edit().putBoolean("offer_scheduled", false).commit();
                                    updateTexts(false);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create();
                    return dialog;
                }
            }.show(fm, "1");

        }
    }

    /**
     * Attached to form_ok while offer_scheduled is false. It validates the contact fields, saves
     * them if asked, starts the upload service and switches the screen to the sending state.
     */
    private class SendOrderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The event value is getTotalPrice's truncated total, so 37.75 is reported as 37.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Buy")
                    .setAction("Invoke")
                    .setValue(getTotalPrice())
                    .build());
            String adress = extractString(R.id.form_adress);
            String city = extractString(R.id.form_city);
            String comments = extractString(R.id.form_comments);
            Spinner spinner = (Spinner) findViewById(R.id.form_country);
            String country = (String) spinner.getSelectedItem();
            String email = extractString(R.id.form_email);
            String first = extractString(R.id.form_frist);
            String index = extractString(R.id.form_index);
            String last = extractString(R.id.form_last);
            String phone = extractString(R.id.form_phone);
            // Email is checked first. On failure only that field is tinted and phone is not
            // checked. Phone is checked only once email passes, and the order is sent only when
            // both match.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                findViewById(R.id.form_email).setBackgroundColor(0xaaff0000);
            } else if (!Patterns.PHONE.matcher(phone).matches()) {
                findViewById(R.id.form_phone).setBackgroundColor(0xaaff0000);
            } else {

                AbstractMap<String, String> map = new HashMap<String, String>();

                map.put("adress", adress);
                map.put("city", city);
                map.put("comments", comments);
                map.put("country", country);
                map.put("email", email);
                map.put("fristName", first);
                map.put("postalIndex", index);
                map.put("lastName", last);
                map.put("phone", phone);
                // The form is saved only when save_form is checked. Country is stored as the
                // spinner's item text, so updateForm can find it again in the countries array.
                if (saveFormCheckBox.isChecked()) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OrderBaseActivity.this);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("adress", adress);
                    editor.putString("city", city);
                    editor.putString("comments", comments);
                    editor.putString("country", country);
                    editor.putString("email", email);
                    editor.putString("fristName", first);
                    editor.putString("postalIndex", index);
                    editor.putString("lastName", last);
                    editor.putString("phone", phone);
                    editor.commit();
                }

                // The service is started with the package name plus /sendoffer as its action and
                // no extras.
                Intent intent = new Intent(OrderBaseActivity.this, OfferUploaderService.class);
                intent.setAction(getPackageName() + "/sendoffer");
                startService(intent);
                // The flag is committed before the screen switches to the sending state, so the
                // preference listener and this direct call both see true.
                PreferenceManager.getDefaultSharedPreferences(OrderBaseActivity.this).edit().putBoolean("offer_scheduled", true).commit();
                updateTexts(true);
            }
        }
    }

    /**
     * Holds the _id of the row whose remove button was tapped.
     */
    private class RemoveListener implements View.OnClickListener {
        private int offerId;

        public RemoveListener(int offerId) {
            this.offerId = offerId;
        }

        @Override
        public void onClick(View view) {
            FragmentManager fm = getSupportFragmentManager();
            // getTitle supplies the dialog's title and doPositive holds the removal.
            new OrderConfirmFragment(1L) {
                @Override
                public String getTitle() {
                    return getString(R.string.order_remove_dialog_title);
                }

                @Override
                protected void doPositive() {
                    // Deletes the row under current_offer (default 1), then refreshes the total
                    // and the list.
                    db.removeOrder(RemoveListener.this.offerId, PreferenceManager.getDefaultSharedPreferences(OrderBaseActivity.this).getInt("current_offer", 1));
                    updateTotalPrice();
                    // Here the list's new cursor comes from db.getBuyOffer, not from the provider
                    // URI that onCreate and updateTexts query.
                    categoryAdapter.changeCursor(db.getBuyOffer(PreferenceManager.getDefaultSharedPreferences(OrderBaseActivity.this)));
                }
            }.show(fm, "dialog");
        }
    }

    /**
     * Writes each NumberPicker change to the order under current_offer, then refreshes the row's
     * line total and the overall total.
     */
    private class CountChangeListener implements NumberPicker.OnValueChangeListener {
        private int offerId;
        private TextView mPriceView;
        private double price;

        public CountChangeListener(int offerId, TextView priceView, double price) {
            this.offerId = offerId;
            this.mPriceView = priceView;
            this.price = price;
        }

        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            db.changeOrderCount(offerId, newVal, PreferenceManager.getDefaultSharedPreferences(OrderBaseActivity.this).getInt("current_offer", 1));
            // Uses the same double-valued formatting as bindView, so price 12.5 and count 2 show
            // as 25.0p.
            mPriceView.setText(price * newVal + "p");
            updateTotalPrice();
        }
    }
}
