/*
 * Lists the services discovered on a peripheral in a ListView, one row per service. Each row shows
 * a name looked up from the service UUID and an icon from the first ServiceProfile with the same
 * service UUID. Rows reuse recycled views through a ViewHolder stored in the view's tag.
 */
package com.alvotra.bluetoothlevalidation;

import android.app.Activity;
import android.bluetooth.BluetoothGattService;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvotra.bluetoothlevalidation.characteristicviews.ServiceProfile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * An adapter to be able to handle the services discovered in a ListView.
 */
public class ServiceAdapter extends BaseAdapter {

    /**
     * Insertion order is the row order; addService keeps duplicates and the TX power service out.
     */
    private ArrayList<BluetoothGattService> services;
    private LayoutInflater inflater;
    private GattConnection controller;

    public ServiceAdapter(Activity activity, GattConnection controller) {
        this.controller = controller;
        services = new ArrayList<BluetoothGattService>();
        inflater = activity.getLayoutInflater();
    }

    public BluetoothGattService getService(int position) {
        return services.get(position);
    }

    public void clear() {
        services.clear();
    }

    public void addService(BluetoothGattService chara) {
        // A service already in the list, or one with the TX power UUID, is dropped without notice,
        // so it never becomes a row.
        if (!services.contains(chara) && !chara.getUuid().equals(GattUuids.Services.TX_POWER)) {
            services.add(chara);
        }
    }

    @Override
    public int getCount() {
        return services.size();
    }

    @Override
    public Object getItem(int position) {
        return getService(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // The layout is inflated with a null parent, and the tag set below lets recycled rows
            // skip the findViewById lookups.
            convertView = inflater.inflate(R.layout.peripheral_list_services_item, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.peripheral_list_services_img);
            viewHolder.name = (TextView) convertView.findViewById(R.id.peripheral_list_services_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // generic elements
        BluetoothGattService service = services.get(position);
        // The UUID string is lowercased with the default locale before the lookup, so the name
        // table is queried with lowercase text.
        String name = UuidNames.lookup(service.getUuid().toString().toLowerCase(Locale.getDefault()));

        Iterator<ServiceProfile> handlersIter = controller.getProfiles().iterator();
        ServiceProfile handler;
        // The first profile with a matching service UUID supplies the icon. With no match the
        // row shows none, also when it is recycled.
        viewHolder.icon.setImageDrawable(null);
        while (handlersIter.hasNext()) {
            handler = handlersIter.next();
            if (service.getUuid().equals(handler.getServiceUuid())) {
                viewHolder.icon.setImageResource(handler.getIconId());
                break;
            }
        }

        viewHolder.name.setText(name);

        return convertView;
    }

    /**
     * The holder for the elements in the view.
     */
    private class ViewHolder {
        /**
         * Caches the row's views so they are looked up only once per inflated row.
         */
        ImageView icon;
        TextView name;
    }
}
