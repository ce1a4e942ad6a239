/*
 * Fills a ListView with one row per bonded device, built in the same order as the devices list, so
 * a tapped row's position finds its device again. BtConnection.connect later reads the address
 * saved here, and only when it is called.
 */
package net.galvitec.btcontrol703;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices; a tap stores the device's address in "my_pref" and closes the screen.
 */
public class BtListActivity extends AppCompatActivity {

    /**
     * PREFS and MAC_KEY are also used by BtConnection to read the address back, so this file name
     * and this key are what link the two classes.
     */
    public static final String PREFS = "my_pref";
    public static final String MAC_KEY = "mac";

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_list);

        // The bonded set is copied into a list so that each row's position indexes the device it
        // was built from.
        final List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        List<String> items = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            // A device with no name shows as "null" before the newline, because string
            // concatenation renders null that way.
            items.add(device.getName() + "\n" + device.getAddress());
        }
        ListView listView = findViewById(R.id.deviceList);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // apply saves in the background and finish closes this screen; the new address
                // takes effect at the next BtConnection.connect.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString(MAC_KEY, devices.get(position).getAddress()).apply();
                finish();
            }
        });
    }
}
