/*
 * Shows a dialog of eighteen checkboxes and a note field, and on commit sends the checked labels
 * and the note to the server for one heart file. Each checkbox toggle is recorded into checkStatus
 * by onCheckedChanged. The commit button later reads that array, turns the set indices into a
 * comma-joined label string, and sends it with the file id, title and note through RequestUtil.
 * The constructor builds the views and wiring, and show must then be called to attach the dismiss
 * listener and display the dialog. Only a successful request closes the dialog and reports the
 * labels and note back.
 */
package cn.torraria.jialian.medicalathomeheart.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import cn.velnebex.core.utils.toast.ToastUtil;
import cn.torraria.jialian.medicalathomeheart.R;
import cn.torraria.jialian.medicalathomeheart.http.RequestUtil;
import cn.torraria.jialian.medicalathomeheart.http.request.CommitPhysicalRequest;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the shared checked-change listener for its own checkboxes and keeps their state in
 * checkStatus between toggles and commit.
 */
public class CommitPhysicalDialog implements CompoundButton.OnCheckedChangeListener {
    private Dialog dialog;
    private Context context;
    /**
     * Identifies the record that the commit request is sent for; it stays fixed for the life of
     * the dialog.
     */
    private String heartFileId;
    // checked state per option, indexed like the labels built on commit
    private boolean[] checkStatus = new boolean[18];

    /**
     * Boxes A to C fill checkStatus slots 0 to 2, and the fifteen numbered boxes fill slots 3 to
     * 17, as mapped in onCheckedChanged.
     */
    private CheckBox cbTypeA;
    private CheckBox cbTypeB;
    private CheckBox cbTypeC;
    private CheckBox cbType1;
    private CheckBox cbType2;
    private CheckBox cbType3;
    private CheckBox cbType4;
    private CheckBox cbType5;
    private CheckBox cbType6;
    private CheckBox cbType7;
    private CheckBox cbType8;
    private CheckBox cbType9;
    private CheckBox cbType10;
    private CheckBox cbType11;
    private CheckBox cbType12;
    private CheckBox cbType13;
    private CheckBox cbType14;
    private CheckBox cbType15;
    private EditText edNote;
    private Button btnCommit;

    /**
     * Set by show. If show was never called, it stays null, and a successful commit still
     * dismisses the dialog but reports nothing.
     */
    private OnDialogDismissListener listener;

    public CommitPhysicalDialog(final Context context, final String heartFileId, final String titleName) {
        this.context = context;
        this.heartFileId = heartFileId;
        dialog = new Dialog(context);
        // Inflated with a null root, so the layout's root params are ignored and the window size
        // set below decides the dialog's size.
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_commit_physical, null);
        dialog.setContentView(v);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // These sizes are raw pixels written into the window params, 1100 by 1400, so the dialog's
        // physical size depends on screen density.
        params.width = (int) (550 * 2);
        params.height = (int) (700 * 2);
        dialog.getWindow().setAttributes(params);
        cbTypeA = (CheckBox) dialog.findViewById(R.id.cb_type_a);
        cbTypeB = (CheckBox) dialog.findViewById(R.id.cb_type_b);
        cbTypeC = (CheckBox) dialog.findViewById(R.id.cb_type_c);
        cbType1 = (CheckBox) dialog.findViewById(R.id.cb_1);
        cbType2 = (CheckBox) dialog.findViewById(R.id.cb_2);
        cbType3 = (CheckBox) dialog.findViewById(R.id.cb_3);
        cbType4 = (CheckBox) dialog.findViewById(R.id.cb_4);
        cbType5 = (CheckBox) dialog.findViewById(R.id.cb_5);
        cbType6 = (CheckBox) dialog.findViewById(R.id.cb_6);
        cbType7 = (CheckBox) dialog.findViewById(R.id.cb_7);
        cbType8 = (CheckBox) dialog.findViewById(R.id.cb_8);
        cbType9 = (CheckBox) dialog.findViewById(R.id.cb_9);
        cbType10 = (CheckBox) dialog.findViewById(R.id.cb_10);
        cbType11 = (CheckBox) dialog.findViewById(R.id.cb_11);
        cbType12 = (CheckBox) dialog.findViewById(R.id.cb_12);
        cbType13 = (CheckBox) dialog.findViewById(R.id.cb_13);
        cbType14 = (CheckBox) dialog.findViewById(R.id.cb_14);
        cbType15 = (CheckBox) dialog.findViewById(R.id.cb_15);
        edNote = (EditText) dialog.findViewById(R.id.editText);
        btnCommit = (Button) dialog.findViewById(R.id.btn_dialog_commit);

        // All eighteen boxes share this object as their listener, and it tells them apart by view
        // id.
        cbType1.setOnCheckedChangeListener(this);
        cbType2.setOnCheckedChangeListener(this);
        cbType3.setOnCheckedChangeListener(this);
        cbType4.setOnCheckedChangeListener(this);
        cbType5.setOnCheckedChangeListener(this);
        cbType6.setOnCheckedChangeListener(this);
        cbType7.setOnCheckedChangeListener(this);
        cbType8.setOnCheckedChangeListener(this);
        cbType9.setOnCheckedChangeListener(this);
        cbType10.setOnCheckedChangeListener(this);
        cbType11.setOnCheckedChangeListener(this);
        cbType12.setOnCheckedChangeListener(this);
        cbType13.setOnCheckedChangeListener(this);
        cbType14.setOnCheckedChangeListener(this);
        cbType15.setOnCheckedChangeListener(this);
        cbTypeA.setOnCheckedChangeListener(this);
        cbTypeB.setOnCheckedChangeListener(this);
        cbTypeC.setOnCheckedChangeListener(this);

        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored once the dialog is no longer showing.
                if (dialog.isShowing()) {
                    StringBuffer result = new StringBuffer();
                    // Indices are scanned in order, so labels always appear in checkStatus order,
                    // whatever order the boxes were ticked in.
                    for (int i = 0; i < checkStatus.length; i++) {
                        if (checkStatus[i]) {
                            // Each index here must match the slot that onCheckedChanged writes for
                            // the same box; for example, cb_1 writes index 3, which is labeled
                            // "胸部不适".
                            switch (i) {
                                case 0:
                                    result.append("房颤,");
                                    break;
                                case 1:
                                    result.append("早搏,");
                                    break;
                                case 2:
                                    result.append("大RR间期,");
                                    break;
                                case 3:
                                    result.append("胸部不适,");
                                    break;
                                case 4:
                                    result.append("前胸疼,");
                                    break;
                                case 5:
                                    result.append("心慌,");
                                    break;
                                case 6:
                                    result.append("肩痛,");
                                    break;
                                case 7:
                                    result.append("心口痛,");
                                    break;
                                case 8:
                                    result.append("肚子痛,");
                                    break;
                                case 9:
                                    result.append("头晕,");
                                    break;
                                case 10:
                                    result.append("心悸,");
                                    break;
                                case 11:
                                    result.append("睡觉,");
                                    break;
                                case 12:
                                    result.append("走路,");
                                    break;
                                case 13:
                                    result.append("跑步,");
                                    break;
                                case 14:
                                    result.append("起床,");
                                    break;
                                case 15:
                                    result.append("劳累,");
                                    break;
                                case 16:
                                    result.append("生气,");
                                    break;
                                case 17:
                                    result.append("静坐,");
                                    break;
                            }
                        }
                    }
                    // Every label is appended with a trailing comma, so the last comma is cut; for
                    // example, indices 0 and 4 give "房颤,前胸疼,", which is sent as "房颤,前胸疼".
                    String phys = result.toString();
                    if (phys.endsWith(",")) {
                        phys = phys.substring(0, phys.length()-1);
                    }
                    // Read at commit time and captured as final so the asynchronous callbacks can
                    // use it.
                    final String comment = edNote.getText().toString();
                    // The same labels as a list for the dismiss listener; for example, [房颤, 前胸疼]
                    // for the string above.
                    final ArrayList<String> split = new ArrayList<>(Arrays.asList(phys.split(",")));
                    try {
                        // Sent without a progress indicator, and the dialog stays open while the
                        // request is pending.
                        RequestUtil.requestNoProgress(new CommitPhysicalRequest(heartFileId, titleName, comment, phys), new RequestUtil.IRequestListener() {
                            @Override
                            public void success(JSONObject response) {
                                // Dismissing here, before the listener call, is the only place the
                                // shown code closes the dialog.
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onDismiss(split,comment);
                                }
                            }

                            @Override
                            public void error(String msg) {
                                // On failure the dialog stays open with its selections intact, so
                                // the user can adjust them and commit again.
                                ToastUtil.show(context, "提交心电信息失败：" + msg);
                            }
                        });
                    } catch (JSONException e) {
                        // If building the request throws, the error is only printed, nothing is
                        // sent, and the dialog stays open.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void show(OnDialogDismissListener listener) {
        // The listener is stored before the dialog is shown, so it is in place for any commit.
        this.listener = listener;
        // The back key and outside touches cannot close the dialog, so it ends only through a
        // successful commit.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Maps each box's view id to its slot in checkStatus; unchecking writes false back, so
        // each slot holds the last state reported for its box.
        switch (compoundButton.getId()) {
            case R.id.cb_type_a:
                checkStatus[0] = b;
                break;
            case R.id.cb_type_b:
                checkStatus[1] = b;
                break;
            case R.id.cb_type_c:
                checkStatus[2] = b;
                break;
            case R.id.cb_1:
                checkStatus[3] = b;
                break;
            case R.id.cb_2:
                checkStatus[4] = b;
                break;
            case R.id.cb_3:
                checkStatus[5] = b;
                break;
            case R.id.cb_4:
                checkStatus[6] = b;
                break;
            case R.id.cb_5:
                checkStatus[7] = b;
                break;
            case R.id.cb_6:
                checkStatus[8] = b;
                break;
            case R.id.cb_7:
                checkStatus[9] = b;
                break;
            case R.id.cb_8:
                checkStatus[10] = b;
                break;
            case R.id.cb_9:
                checkStatus[11] = b;
                break;
            case R.id.cb_10:
                checkStatus[12] = b;
                break;
            case R.id.cb_11:
                checkStatus[13] = b;
                break;
            case R.id.cb_12:
                checkStatus[14] = b;
                break;
            case R.id.cb_13:
                checkStatus[15] = b;
                break;
            case R.id.cb_14:
                checkStatus[16] = b;
                break;
            case R.id.cb_15:
                checkStatus[17] = b;
                break;
        }
    }

    /**
     * Receives the committed labels as a list, together with the note text, after a successful
     * commit.
     */
    public interface OnDialogDismissListener {
        void onDismiss(ArrayList<String> arrayList, String note);
    }
}
