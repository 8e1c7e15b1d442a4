/*
 * Feeds the characteristics of the selected GATT service to a ListView and hands each row's layout
 * and content to the ServiceProfile whose service UUID matches the controller's selected service.
 * addCharacteristic starts notifications or reads for a new characteristic before listing it, so
 * values then come back through the controller. dispatchValue passes each incoming value to every
 * profile that declares that characteristic. activeHandler is set only in getView, so clear can
 * stop a profile only after at least one row has been drawn.
 */
package com.alvotra.bluetoothlevalidation;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.alvotra.bluetoothlevalidation.characteristicviews.ServiceProfile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * An adapter to be able to show the Characteristics of a peripheral in a ListView.
 */
public class CharacteristicAdapter extends BaseAdapter {

    private GattConnection controller;
    /**
     * Profile chosen by the last getView call; it is not reset when a later call finds no match,
     * nor by clear.
     */
    private ServiceProfile activeHandler = null;
    private ArrayList<BluetoothGattCharacteristic> characteristics;
    private LayoutInflater inflater;
    private FrameLayout placeholder;

    public CharacteristicAdapter(Activity activity, GattConnection controller) {
        this.controller = controller;
        characteristics = new ArrayList<BluetoothGattCharacteristic>();
        inflater = activity.getLayoutInflater();
        // Taken from PeripheralActivity's static accessor at construction, so it holds whatever
        // container exists at that moment.
        placeholder = PeripheralActivity.getChartContainer();
    }

    public BluetoothGattCharacteristic getCharacteristic(int position) {
        return characteristics.get(position);
    }

    public FrameLayout getPlaceholder(){
        return placeholder;
    }

    public void addCharacteristic(BluetoothGattCharacteristic chara) {
        // A characteristic already listed is skipped entirely, so no second notify or read request
        // is issued for it.
        if (!characteristics.contains(chara)) {
            int properties = chara.getProperties();
            int mask;
            if (properties > 0) {
                // Each pass handles one group of property bits, clears that group and then sleeps
                // 200 ms on the calling thread. For properties 0x12 the first pass matches 0x10
                // and calls enableNotify, leaving 0x02; the second pass calls readCharacteristic,
                // leaving 0; the loop ends after 400 ms.
                do {
                    if ((mask = properties & 0x30) != 0) {
                        controller.enableNotify(chara, true);
                        properties &= ~mask;
                    } else if ((mask = properties & 0x02) != 0) {
                        controller.readCharacteristic(chara);
                        properties &= ~mask;
                    } else if ((mask = properties & 0x0C) != 0) {
                        // write: nothing to do
                        properties &= ~mask;
                    } else {
                        // no operation for the remaining properties
                        properties = 0;
                    }

                    // wait before next operation
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } while (properties > 0);
            }

            // The row is added only after the requests above have been issued and the sleeps have
            // finished.
            characteristics.add(chara);
        }
    }

    public void dispatchValue(BluetoothGattCharacteristic chara, String title, String value) {
        // Every profile that declares the UUID receives the value, not only the profile of the
        // selected service.
        Iterator<ServiceProfile> oi = controller.getProfiles().iterator();
        while(oi.hasNext()) {
            ServiceProfile handler = oi.next();
            UUID charaUuid = chara.getUuid();
            if (handler.hasCharacteristic(charaUuid)) {
                handler.setCharacteristicValue(charaUuid, title, value);
            }
        }
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void clear() {
        if (activeHandler != null) {
            activeHandler.onStop();
        }
        characteristics.clear();
    }

    @Override
    public int getCount() {
        return characteristics.size();
    }

    @Override
    public Object getItem(int position) {
        return getCharacteristic(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself disabled, so the list does not treat rows as clickable or
        // selectable.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Uses the first profile whose service UUID equals the selected service; with no such
        // profile the list gets a single view type.
        Iterator<ServiceProfile> os = controller.getProfiles().iterator();
        ServiceProfile handler = null;
        while(os.hasNext() && handler == null) {
            handler = os.next();
            // choose the one we are actually using
            if (!controller.getSelectedService().getUuid().equals(handler.getServiceUuid())) {
                handler = null;
            }
        }
        return (handler != null) ? handler.getViewTypeCount() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(position);
        UUID charaUuid = characteristic.getUuid();

        Iterator<ServiceProfile> os = controller.getProfiles().iterator();
        ServiceProfile handler = null;
        while(os.hasNext() && handler == null) {
            handler = os.next();
            // choose the one we are actually using
            if (!controller.getSelectedService().getUuid().equals(handler.getServiceUuid())) {
                handler = null;
            }
        }

        return (handler != null) ? handler.getItemViewType(charaUuid) : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Searches for the selected service's profile; if none matches, the handler from an
        // earlier call stays in use.
        Iterator<ServiceProfile> os = controller.getProfiles().iterator();
        while(os.hasNext()) {
            ServiceProfile handler = os.next();
            // choose the one we are actually using
            if (controller.getSelectedService().getUuid().equals(handler.getServiceUuid())) {
                activeHandler = handler;
                break;
            }
        }

        if (activeHandler == null) {
            // Null is returned only while no profile has ever matched.
            return null;
        }

        // In the shown profiles getView sets the holder that updateView then fills, so this call
        // must come before updateView.
        View view = activeHandler.getView(this, position, convertView);

        // update what needs to be
        BluetoothGattCharacteristic characteristic = getCharacteristic(position);
        activeHandler.updateView(characteristic);

        return view;
    }
}
