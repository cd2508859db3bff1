/*
 * Serves the Serial Port Profile: makes the local device discoverable, opens a connection notifier
 * for the serial UUID, then a background thread accepts one connection at a time, logs one UTF
 * string from it and closes it. Setting done and closing server stops the thread. Setup failures
 * are alerted, and no thread is started.
 */
package net.lornenor.bluecove.spp_bt;

import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import net.lornenor.bluecove.spp_console.SPP_Main;

import com.intel.bluetooth.BluetoothConsts;

public class SPP_Server
{
	// The Serial Port Profile's own UUID, so that a phone's serial service is found too.
	public static final UUID uuid = BluetoothConsts.SERIAL_PORT_UUID;
	public volatile boolean done = false;
	public StreamConnectionNotifier server = null;

	public void run_server()
	{
		try
		{
			// General discoverability lets ordinary inquiries from other devices find this one.
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			server = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + uuid + ";name=SPP Server");
		}
		catch (IOException e)
		{
			SPP_Main.alert(e, SPP_Main.instance.spp_screen);
			return;
		}
		new Thread()
		{
			public void run()
			{
				try
				{
					// done is checked only between connections; acceptAndOpen blocks, so only
					// closing server wakes the thread.
					while (!done)
					{
						StreamConnection conn = server.acceptAndOpen();
						try
						{
							// Only one message per connection is read, and no new connection is
							// accepted until this one closes.
							SPP_Main.log(conn.openDataInputStream().readUTF());
						}
						catch (IOException e)
						{
							SPP_Main.alert(e, SPP_Main.instance.spp_screen);
						}
						conn.close();
					}
				}
				catch (IOException e)
				{
					// Closing the server (Exit, or the window closed) ends the thread quietly.
					if (!done)
						SPP_Main.alert(e, SPP_Main.instance.spp_screen);
				}
			}
		}.start();
	}
}
