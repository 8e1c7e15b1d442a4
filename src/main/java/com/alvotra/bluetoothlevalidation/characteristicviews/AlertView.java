/*
 * Presents the Alert Notification service. It formats the supported-category bitmask and incoming
 * new-alert values as text for the listener, and it builds a control-point row of category radio
 * buttons and action buttons that write a two-byte command. Value rows and the control-point row
 * use separate view types. describeCategories stores categoryBits, which buildCategoryRadios reads
 * when the control-point row is first inflated. If the categories have not been read by then, no
 * radios appear and selectedCategory stays -1. Radio clicks update selectedCategory, and the
 * button handlers read it when they write.
 */
package com.alvotra.bluetoothlevalidation.characteristicviews;

import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotra.bluetoothlevalidation.CharacteristicAdapter;
import com.alvotra.bluetoothlevalidation.GattConnection;
import com.alvotra.bluetoothlevalidation.GattListener;
import com.alvotra.bluetoothlevalidation.GattUuids;
import com.alvotra.bluetoothlevalidation.R;

import java.util.UUID;

public class AlertView extends ServiceProfile {

    private static int defaultFlags = 0;

    private static final UUID alertServiceUuid = GattUuids.Services.ALERT_NOTIFICATION;
    private static final UUID categoryUuid = GattUuids.Characteristics.NEW_ALERT_CATEGORY;
    private static final UUID alertUuid = GattUuids.Characteristics.NEW_ALERT;
    private static final UUID controlPointUuid = GattUuids.Characteristics.ALERT_NOTIFICATION_CONTROL_POINT;

    private LayoutInflater inflater = null;
    private LinearLayout categoryLayout;

    /**
     * Indexed by the radio button id, which is the category's bit position, so index i gives code
     * i.
     */
    private static byte[] categoryCodes = new byte[] {
            0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09
    };

    /**
     * Entry i equals 1 << i, so a test of the form ((bits & mask[i]) >> i) == 1 checks bit i
     * alone.
     */
    private static int[] categoryMasks = new int[] {
            0x00001, 0x00002, 0x00004, 0x00008, 0x00010,
            0x00020, 0x00040, 0x00080, 0x00100, 0x00200
    };

    /**
     * Names by bit position, shared by the category description, the radio labels and the alert
     * type lookup.
     */
    private static String[] categoryNames = new String[] {
            "Simple Alert", "Email", "News", "Call", "Missed Call",
            "SMS MMS", "Voice Mail", "Schedule",
            "High Prioritized Alert", "Instant Message",
    };

    /**
     * A button's id is its index here, and the click handler maps ids 0, 1 and 2 to command bytes
     * 0x00, 0x02 and 0x04.
     */
    private static String[] actionLabels = new String[] {
            "Enable", "Disable", "Get now",
    };

    /**
     * Bitmask from the last read of the category characteristic; it is 0 until a read arrives.
     */
    private int categoryBits;
    /**
     * -1 means no categories were offered, 255 means the All radio, and 0 to 9 means one category.
     */
    private int selectedCategory;

    public AlertView(GattConnection controller) {
        super(alertServiceUuid, defaultFlags);

        setListener(controller);
        initCharacteristics();
        addCharacteristic(categoryUuid, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        addCharacteristic(alertUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        addCharacteristic(controlPointUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
    }

    private void addActionButtons(final CharacteristicAdapter adapter, final int position) {
        // Returns quietly when no inflater is set; getView sets it before calling here.
        if (inflater == null) {return;}

        LinearLayout actionRowLayout = new LinearLayout(inflater.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        for(int i=0; i < actionLabels.length; i++) {
            Button actionButton;
            actionButton = new Button(inflater.getContext());
            // The id doubles as the action selector in the shared click handler below.
            actionButton.setId(i);
            actionButton.setText(actionLabels[i]);
            actionButton.setEnabled(true);
            actionButton.setLayoutParams(params);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GattConnection controller = getListener();
                    int id = v.getId();

                    // buildCategoryRadios leaves -1 when categoryBits offered no category, so
                    // nothing is written.
                    if (selectedCategory == -1) {
                        Toast.makeText(inflater.getContext(), "No alert available!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // position is captured when the row is built, so the write targets whatever
                    // characteristic sits at that position when the button is clicked.
                    BluetoothGattCharacteristic chara = adapter.getCharacteristic(position);
                    // The second byte defaults to 0xff and is replaced only when a single category
                    // is selected; for example, Disable with Call selected writes {0x02, 0x03}.
                    byte[] message = {0x00, (byte) 0xff};
                    String toastMessage = null;

                    switch (id ) {
                        case 0:
                            message[0] = (byte) 0x00;
                            toastMessage = "Enabling alert notification...";
                            break;
                        case 1:
                            message[0] = (byte) 0x02;
                            toastMessage = "Disabling alert notification...";
                            break;
                        case 2:
                            message[0] = (byte) 0x04;
                            toastMessage = "Get immediate notification";
                            break;
                        default : break;
                    }

                    // 255 stands for all categories
                    if (selectedCategory != 255) {
                        message[1] = categoryCodes[selectedCategory];
                    }

                    Toast.makeText(inflater.getContext(), toastMessage, Toast.LENGTH_LONG).show();
                    // The toast appears before the write request is made, and nothing here waits
                    // for the write's result.
                    controller.writeCharacteristic(chara, message);
                }
            });
            actionRowLayout.addView(actionButton);
        }
        categoryLayout.addView(actionRowLayout);
    }

    private void describeCategories(BluetoothGattCharacteristic chara, GattListener listener) {
        String valueText = "";
        // Two bytes are read little-endian from offset 0. For 0x0009, bits 0 and 3 are set, so the
        // text becomes Simple Alert and Call on separate lines.
        categoryBits = chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        // first becomes true once a name has been added; after that, each later name starts on a
        // new line.
        boolean first = false;
        for(int i = 0; i < categoryMasks.length; i++) {
            if (((categoryBits & categoryMasks[i]) >> i) == 1) {
                if (first == true) valueText += "\n";
                valueText += categoryNames[i];
                first = true;
            }
        }

        // The value slot gets a single space and the whole list goes into details.
        listener.onValueDisplayed(chara, " ", valueText);
    }

    private void describeAlert(BluetoothGattCharacteristic chara, GattListener listener) {
        // category
        byte catgCode = chara.getValue()[0];
        // Byte 0 is read as a signed byte, so codes from 0x80 up become negative and show as
        // Unknown below, as do codes 10 to 127. Byte 1 is the count, and text starts at offset 2.
        int count = chara.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);

        String catgName = (catgCode >= 0 && catgCode < categoryNames.length) ? categoryNames[catgCode] : "Unknown";
        String valueText = "Type: " + catgName + "\n";
        String detailsText = chara.getStringValue(2);
        // The Info line is added only when text follows the first two bytes. For example, bytes 03
        // 02 followed by "hi" give Type: Call, Info: hi and (count: 2).
        if (detailsText.length() > 0) {
            valueText += " Info: " + chara.getStringValue(2) + "\n";
        }
        valueText += " (count: " + count + ")";

        listener.onValueDisplayed(chara, " ", valueText);
    }

    private void buildCategoryRadios() {
        if (inflater == null) {return;}

        RadioButton catgBtn;
        RadioGroup catgGroup = new RadioGroup(inflater.getContext());
        catgGroup.setId(150);
        // Reset on every build; it stays -1 unless at least one category bit is set.
        selectedCategory = -1;
        boolean firstAdded = false;

        for(int i = 0; i < categoryMasks.length; i++) {
            if (((categoryBits & categoryMasks[i]) >> i) == 1) {
                // The All radio is added once, ahead of the first supported category. It starts
                // checked, with selectedCategory set to 255 to match.
                if (!firstAdded) {
                    catgBtn = new RadioButton(inflater.getContext());
                    catgBtn.setId(255);
                    catgBtn.setText("All");
                    catgBtn.setTextColor(Color.parseColor("#888888"));
                    catgBtn.setTextSize(16);
                    catgBtn.setChecked(true);
                    catgBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedCategory = v.getId();
                        }
                    });
                    catgGroup.addView(catgBtn);
                    selectedCategory = 255;
                    firstAdded = true;
                }

                catgBtn = new RadioButton(inflater.getContext());
                // The radio id is the bit position, which the action buttons use as the index into
                // categoryCodes.
                catgBtn.setId(i);
                catgBtn.setText(categoryNames[i]);
                catgBtn.setTextColor(Color.parseColor("#888888"));
                catgBtn.setTextSize(16);
                catgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedCategory = v.getId();
                    }
                });
                catgGroup.addView(catgBtn);
            }
        }

        categoryLayout.addView(catgGroup);
    }

    @Override
    public int getViewTypeCount() {return 2;}

    @Override
    public int getItemViewType(UUID charaUuid) {
        int type = 0;
        if (charaUuid.equals(controlPointUuid)) {
            type = 1;
        }
        return type;
    }

    @Override
    public View getView(final CharacteristicAdapter adapter, final int position, View convertView) {
        // The adapter resolves the type through the selected service's profile.
        int type = adapter.getItemViewType(position);

        if (convertView == null) {
            // The inflater is taken from the adapter on first use and kept for all later rows.
            if (inflater == null) {
                inflater = adapter.getInflater();
            }

            if (type == 0) {
                // holder is shared with updateView, which the adapter calls right after this
                // method returns, so it must point at this row's views.
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.peripheral_list_characteristic_item, null);
                holder.mainText = (TextView) convertView.findViewById(R.id.peripheral_list_main_characteristic);
                holder.subText = (TextView) convertView.findViewById(R.id.peripheral_list_characteristic_subval);
                convertView.setTag(holder);
            } else {
                // The control-point row is built in full only when inflated: radios from the
                // current categoryBits, then the action buttons.
                convertView = inflater.inflate(R.layout.ans_cp_characteristic_item, null);
                categoryLayout = (LinearLayout) convertView.findViewById(R.id.ans_root);
                buildCategoryRadios();
                addActionButtons(adapter, position);
            }
        } else {
            // A recycled control-point view is returned as is and keeps the radios it was built
            // with; holder is left unchanged for it.
            if (type == 0) {
                holder = (ViewHolder) convertView.getTag();
            }
        }

        return convertView;
    }

    @Override
    public void updateView(BluetoothGattCharacteristic chara) {
        UUID charaUuid = chara.getUuid();
        // Only the category and alert rows have text views in holder, so the control-point row is
        // skipped.
        if (charaUuid.equals(categoryUuid) || charaUuid.equals(alertUuid)) {
            // values[0] follows the label on the main line, and values[1] fills the sub line.
            String[] values = getCharacteristicValues(charaUuid);
            holder.mainText.setText(getLabel(charaUuid) + values[0]);
            holder.subText.setText(values[1]);
        }
    }

    @Override
    public void handleValue(BluetoothGattCharacteristic chara, GattListener listener) {
        // checks before propagating
        if (chara == null || listener == null) {
            return;
        }

        // The two checks are independent; other characteristics, such as the control point,
        // produce no callback.
        if (chara.getUuid().equals(categoryUuid)) {
            describeCategories(chara, listener);
        }

        if (chara.getUuid().equals(alertUuid)) {
            describeAlert(chara, listener);
        }
    }

    @Override
    public int getIconId() {
        return R.drawable.alert_notification;
    }

    public String getLabel(UUID charaUuid) {
        String label = "Unknown";

        if (charaUuid.equals(categoryUuid)) {
            label = "NEW ALERT CATEGORIES: ";
        } else if (charaUuid.equals(alertUuid)) {
            label = "NEW ALERT: ";
        }

        return label;
    }

    @Override
    public void onStop() {

    }
}
