/*
 * Lets the user view and edit a camera's alert push schedule: up to seven time rules, each with a
 * from/to time and a set of weekdays. On start it asks the camera for the schedule with a
 * GET_SCHEDULE control request and shows a spinner; the reply fills ScheduleAdapter, or a failure
 * shows a retry button. ScheduleViewHolder edits its bound PushTimeRule in place, and the adapter
 * keeps its list and the loaded schedule info in step, so accept can send that same info object
 * back. Accept sends only after some click inside the list, and the activity closes once the send
 * succeeds.
 */
package com.nordatra.baiducam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.widget.DialogFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class AlertPushScheduleActivity extends ActionBarActivity
        implements ShortRequest.Listener, View.OnClickListener {

    /**
     * Cap on rules; the add panel is shown only while fewer rules than this exist.
     */
    public static final int MAX_SCHEDULE_RULE_COUNT = 7;
    /**
     * Shared HH:mm format used to show rule times and to parse the shown text back when a time
     * panel is tapped.
     */
    static DateFormat sFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private BaiduItf.CamDevice mCam;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private Button mRetryButton;

    private ScheduleAdapter mAdapter;
    private Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The camera passed by the caller; its deviceId addresses every control request sent from
        // here.
        mCam = getIntent().getParcelableExtra(BaiduItf.CamDevice.class.getName());

        LayoutInflater inflater = LayoutInflater.from(this);
        // The layout is inflated through a clone of the inflater bound to
        // HackResourcesContextWapper, so its views get that context instead of the activity.
        inflater = inflater.cloneInContext(new HackResourcesContextWapper(this));
        setContentView(inflater.inflate(R.layout.activity_alert_schedule,
                (ViewGroup) getWindow().getDecorView(), false));

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mRetryButton = (Button) findViewById(R.id.button_retry);
        mRetryButton.setOnClickListener(this);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setClipToPadding(false);

        mAdapter = new ScheduleAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // The list stays hidden behind the spinner until the GET_SCHEDULE reply arrives in
        // onShortRequestResult.
        mRecyclerView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        //requst
        BaiduItf.instance(this)
                .pcsDevGenCamControlRequest(mCam.deviceId,
                        new BaiduItf.ControlInfo(BaiduItf.ControlCmd.GET_SCHEDULE))
                .request(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.schedule, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret = true;
        if (id == R.id.action_accept){
            // With no click inside the list, accept just closes without a request. The wait dialog
            // is dismissed only in the SET_SCHEDULE branch of onShortRequestResult.
            if (mAdapter.changed){
                mProgressDialog = DialogFactory.createWaitDialog(this, R.string.commiting);
                mProgressDialog.show();
                BaiduItf.instance(this)
                        .pcsDevGenCamControlRequest(mCam.deviceId, mAdapter.getScheduleInfo())
                        .request(this);
            }
            else{
                finish();
            }
        }
        else{
            // Other items, including the home-up arrow enabled in onCreate, get the default
            // handling.
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        mRetryButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        BaiduItf.instance(this)
                .pcsDevGenCamControlRequest(mCam.deviceId,
                        new BaiduItf.ControlInfo(BaiduItf.ControlCmd.GET_SCHEDULE))
                .request(this);
    }

    @Override
    public void onShortRequestResult(ShortRequest req) {
        // Both requests report to this one listener, so replies are told apart by their control
        // command.
        BaiduItf.ControlCmd cmd = BaiduItf.getControlCommand(req);
        switch (cmd){
            case GET_SCHEDULE:{
                mProgressBar.setVisibility(View.GONE);
                if (req.isSuccess()){
                    // The reply is turned into schedule info, and the adapter then edits that
                    // object's rule list in place.
                    mAdapter.updateSchedule(BaiduItf.PushScheduleControlInfo.newInstance((BaiduItf.Request)req));
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                else{
                    Toast.makeText(this, R.string.get_schedule_failed, Toast.LENGTH_SHORT).show();
                    mRetryButton.setVisibility(View.VISIBLE);
                }
            }break;
            case SET_SCHEDULE:{
                mProgressDialog.dismiss();
                if (req.isSuccess()){
                    // A failed send leaves the screen and the edits in place, so accept can be
                    // pressed again.
                    finish();
                }
                else{
                    Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
                }
            }break;
            default:
                break;
        }
    }

    /**
     * Shows rules at positions 0 to n-1 and, while fewer than MAX_SCHEDULE_RULE_COUNT exist, one
     * add panel at position n. mSchedule mirrors mScheduleInfo.schedule, and add and remove change
     * both at the same index to keep them aligned. updateSchedule must run before add or remove,
     * because both use mScheduleInfo.
     */
    public static class ScheduleAdapter extends RecyclerView.Adapter<ScheduleViewHolder>{
        /**
         * Set by any click in a row, even one that opens a time picker which is then cancelled;
         * the accept action reads it.
         */
        public boolean changed = false;
        /**
         * Rule edited by the add panel; the add button clones it, so later edits in the panel
         * don't reach rules already added.
         */
        public BaiduItf.PushTimeRule addingRule =  new BaiduItf.PushTimeRule();

        private BaiduItf.PushScheduleControlInfo mScheduleInfo;
        private List<BaiduItf.PushTimeRule> mSchedule = new ArrayList<>(MAX_SCHEDULE_RULE_COUNT);
        private boolean mShowAddingPanel;

        public ScheduleAdapter(){
            // Default rule for the add panel runs from 00:00:00 to 01:00:59 on the base date of
            // rules loaded from the camera (1970-01-02, local time), matching the 00:00/01:00
            // texts. Start uses second 0 and end second 59, as the time picker does.
            addingRule.start = new GregorianCalendar(1970, 0, 2, 0, 0, 0).getTimeInMillis();
            addingRule.end = new GregorianCalendar(1970, 0, 2, 1, 0, 59).getTimeInMillis();
            addingRule.weekSet = BaiduItf.PushTimeRule.MONDAY;
        }

        public void updateSchedule(BaiduItf.PushScheduleControlInfo scheduleInfo){
            mScheduleInfo = scheduleInfo;

            mSchedule.clear();
            mSchedule.addAll(mScheduleInfo.schedule);
            // A reply with seven or more rules hides the add panel.
            mShowAddingPanel = mSchedule.size() < MAX_SCHEDULE_RULE_COUNT;
            this.notifyDataSetChanged();
        }

        public BaiduItf.PushScheduleControlInfo getScheduleInfo(){
            return mScheduleInfo;
        }

        public void add(BaiduItf.PushTimeRule rule){

            int newPosition = mSchedule.size();
            // Adding the seventh rule: the panel at position 6 is removed first and the rule takes
            // its place, so 6 rules plus panel become 7 rules and still 7 rows.
            if (newPosition == MAX_SCHEDULE_RULE_COUNT - 1){
                mShowAddingPanel = false;
                this.notifyItemRemoved(newPosition);
            }
            mScheduleInfo.schedule.add(rule);
            mSchedule.add(rule);
            this.notifyItemInserted(newPosition);
        }

        public void remove(BaiduItf.PushTimeRule rule){

            // Rules are matched by identity, not equality, so two rules with the same times and
            // days are told apart.
            int position = 0;
            for (BaiduItf.PushTimeRule r: mSchedule){
                if (r == rule){
                    break;
                }
                ++position;
            }
            mScheduleInfo.schedule.remove(position);
            mSchedule.remove(position);
            this.notifyItemRemoved(position);
            // Removing from a full list brings the add panel back at the new end.
            if (!mShowAddingPanel){
                mShowAddingPanel = true;
                this.notifyItemInserted(mSchedule.size());
            }
        }

        @Override
        public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type doubles as the layout selector, which inflateView maps to a rule row
            // or the add panel.
            return new ScheduleViewHolder(this, parent, viewType);
        }

        @Override
        public void onBindViewHolder(final ScheduleViewHolder holder, int position) {
            final int type = getItemViewType(position);
            if (type == ScheduleViewHolder.TYPE_RULE){
                BaiduItf.PushTimeRule rule = mSchedule.get(position);
                holder.updateItem(rule);
            }
            else if (type == ScheduleViewHolder.TYPE_ADD){
                // Every add-panel binding shows the single shared addingRule.
                holder.updateItem(addingRule);
            }
        }

        @Override
        public int getItemCount() {
            int size = mSchedule.size();
            if (mShowAddingPanel){
                ++size;
            }
            return size;
        }

        @Override
        public int getItemViewType(int position) {
            return position >= mSchedule.size() ? ScheduleViewHolder.TYPE_ADD
                    : ScheduleViewHolder.TYPE_RULE;
        }
    }

    /**
     * Binds one row to a PushTimeRule and writes edits straight into it: weekday toggles, from/to
     * time pickers and the add or discard button. One class serves both row types; only the wired
     * button differs.
     */
    public static class ScheduleViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
        TextView mTextViewFrom;
        TextView mTextViewTo;

        BaiduItf.PushTimeRule mBindedRule;

        private ScheduleAdapter mAdapter;
        /**
         * Button i follows sWeekdayButtonRes, Sunday first, and is paired with
         * PushTimeRule.WEEK_DAYS[i] when binding and toggling.
         */
        private ToggleButton[] mWeekdayToggleButtons = new ToggleButton[7];

        /**
         * Count of checked weekday buttons in this row, kept so the last checked one can be
         * locked.
         */
        private int mCheckedCount = 1;

        private static final int[] sWeekdayButtonRes = new int[]{
                R.id.toggle_btn_sun,
                R.id.toggle_btn_mon,
                R.id.toggle_btn_tue,
                R.id.toggle_btn_wed,
                R.id.toggle_btn_thu,
                R.id.toggle_btn_fri,
                R.id.toggle_btn_sat,
        };

        public static final int TYPE_RULE = 0;
        public static final int TYPE_ADD = 1;

        public ScheduleViewHolder(ScheduleAdapter adapter, ViewGroup parent, int layoutId) {
            super(inflateView(parent, layoutId));
            mAdapter = adapter;
            mTextViewFrom = (TextView)itemView.findViewById(R.id.text_view_from);
            mTextViewTo = (TextView)itemView.findViewById(R.id.text_view_to);

            for (int i = 0; i < sWeekdayButtonRes.length; ++i){
                mWeekdayToggleButtons[i] = (ToggleButton)itemView.findViewById(sWeekdayButtonRes[i]);
                mWeekdayToggleButtons[i].setOnCheckedChangeListener(this);
                // The click listener is added so that toggling a day also marks the adapter
                // changed.
                mWeekdayToggleButtons[i].setOnClickListener(this);
            }

            itemView.findViewById(R.id.panel_from).setOnClickListener(this);
            itemView.findViewById(R.id.panel_to).setOnClickListener(this);

            // layoutId is the adapter's view type. The add panel starts at 00:00 and 01:00, like
            // the default addingRule; binding then sets the texts from the rule.
            if (layoutId == TYPE_ADD){
                itemView.findViewById(R.id.button_add).setOnClickListener(this);
                mTextViewFrom.setText("00:00");
                mTextViewTo.setText("01:00");
            }
            else if (layoutId == TYPE_RULE){
                itemView.findViewById(R.id.button_discard).setOnClickListener(this);
            }
        }

        private static View inflateView(ViewGroup group, int layoutId){
            LayoutInflater inflater = LayoutInflater.from(group.getContext());
            int resId;

            if (layoutId == TYPE_RULE){
                resId = R.layout.schedule_item;
            }
            else if (layoutId == TYPE_ADD){
                resId = R.layout.schedule_new_item;
            }
            else{
                throw new IllegalArgumentException();
            }
            return inflater.inflate(resId, group, false);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int pos = 0;
            int id = buttonView.getId();
            // The loop ends with pos equal to the index of the tapped button in sWeekdayButtonRes,
            // for example 3 for Wednesday.
            for (int i = 0; sWeekdayButtonRes[i] != id; ++i){
                pos = i + 1;
            }
            mBindedRule.setWeekday(BaiduItf.PushTimeRule.WEEK_DAYS[pos], isChecked);
            // keep at least one weekday selected: the last checked button is disabled
            if (isChecked){
                // Example: Monday alone is checked and disabled; checking Wednesday re-enables
                // Monday and makes the count 2, and unchecking Wednesday drops it to 1 and
                // disables Monday again.
                if (mCheckedCount == 1){
                    for (ToggleButton btn: mWeekdayToggleButtons){
                        if (btn.isChecked() && btn != buttonView){
                            btn.setEnabled(true);
                            break;
                        }
                    }
                }
                ++mCheckedCount;
            }
            else{
                --mCheckedCount;
                if (mCheckedCount == 1){
                    for (ToggleButton btn: mWeekdayToggleButtons){
                        if (btn.isChecked() && btn != buttonView){
                            btn.setEnabled(false);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Any click marks the schedule changed, before its kind is known.
            mAdapter.changed = true;
            final int id = v.getId();
            switch (id){
                case R.id.panel_from:
                case R.id.panel_to:{
                    final boolean isFromTime = id == R.id.panel_from;
                    final TextView textView = isFromTime ? mTextViewFrom : mTextViewTo;
                    final Context context = textView.getContext();
                    final CharSequence timeText = textView.getText();
                    Date date;
                    try {
                        // The shown text is parsed back to seed the picker with the current hour
                        // and minute; a parse failure is rethrown unchecked.
                        date = sFormat.parse(timeText.toString());
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(date);
                    final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    final int min = calendar.get(Calendar.MINUTE);
                    final TimePicker picker = new TimePicker(context);
                    picker.setIs24HourView(true);
                    picker.setCurrentHour(hour);
                    picker.setCurrentMinute(min);
                    new AlertDialog.Builder(context)
                            .setTitle(isFromTime ? R.string.from : R.string.to)
                            .setView(picker)
                            .setCancelable(true)
                            // 点击按钮
                            .setPositiveButton(context.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            int hour = picker.getCurrentHour();
                                            int min = picker.getCurrentMinute();

                                            // Start times get second 0 and end times second 59 on
                                            // the base date of loaded rules, so comparing millis
                                            // compares times of day.
                                            Calendar calendar = new GregorianCalendar(
                                                    1970, 0, 2, hour, min,
                                                    isFromTime ? 0 : 59);
                                            calendar.getTimeInMillis();
                                            if (isFromTime){
                                                mBindedRule.start = calendar.getTimeInMillis();
                                                // A start moved past the end drags the end to the
                                                // same minute: for rule 08:00-09:00, a new start of
                                                // 10:30 gives 10:30:00 > 09:00:59, so the end
                                                // becomes 10:30:59 and To shows 10:30.
                                                if (mBindedRule.start > mBindedRule.end){
                                                    mBindedRule.end = new GregorianCalendar(
                                                            1970, 0, 2, hour, min, 59).getTimeInMillis();
                                                    mTextViewTo.setText
                                                            (sFormat.format(new Date(mBindedRule.end)));
                                                }
                                            }
                                            else{
                                                mBindedRule.end = calendar.getTimeInMillis();
                                                // Likewise an end moved before the start pulls the
                                                // start to the same minute at second 0, so start
                                                // stays at or before end.
                                                if (mBindedRule.start > mBindedRule.end){
                                                    mBindedRule.start = new GregorianCalendar(
                                                            1970, 0, 2, hour, min, 0).getTimeInMillis();
                                                    mTextViewFrom.setText
                                                            (sFormat.format(new Date(mBindedRule.start)));
                                                }
                                            }

                                            // The tapped panel's text is set last; the other panel
                                            // changed above only if its time had to move.
                                            textView.setText(String.format(Locale.getDefault(),
                                                    "%1$02d:%2$02d", hour, min));
                                        }
                                    }).show();
                }break;
                case R.id.button_add:{
                    // A clone is added so the add panel keeps editing its own shared rule.
                    BaiduItf.PushTimeRule rule = mBindedRule.clone();
                    mAdapter.add(rule);
                }break;
                case R.id.button_discard:{
                    // Removes this row's own bound rule, matched by identity, and with it the row.
                    mAdapter.remove(mBindedRule);
                }break;
                default:
                    break;
            }
        }

        public void updateItem(BaiduItf.PushTimeRule rule){
            // Check listeners are detached while toggles are set; otherwise each setChecked would
            // run onCheckedChanged, calling setWeekday and shifting mCheckedCount during the
            // recount. All buttons are re-enabled first, since a reused row may still have one
            // disabled.
            mBindedRule = rule;

            mTextViewFrom.setText(sFormat.format(new Date(rule.start)));
            mTextViewTo.setText(sFormat.format(new Date(rule.end)));

            mCheckedCount = 0;
            int lastedCheckedPosition = 0;
            for (ToggleButton button: mWeekdayToggleButtons){
                button.setOnCheckedChangeListener(null);
                button.setEnabled(true);
            }
            for (int i = 0; i < BaiduItf.PushTimeRule.WEEK_DAYS.length; ++i){
                int weekday = BaiduItf.PushTimeRule.WEEK_DAYS[i];
                boolean isContain = rule.isContain(weekday);
                mWeekdayToggleButtons[i].setChecked(isContain);
                if (isContain){
                    ++mCheckedCount;
                    lastedCheckedPosition = i;
                }
            }
            // A rule with a single day has that button disabled so it cannot be unchecked.
            if (mCheckedCount == 1){
                mWeekdayToggleButtons[lastedCheckedPosition].setEnabled(false);
            }
            for (ToggleButton button: mWeekdayToggleButtons){
                button.setOnCheckedChangeListener(this);
            }
        }
    }
}
