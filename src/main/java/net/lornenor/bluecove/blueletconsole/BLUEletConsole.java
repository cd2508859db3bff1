/*
 * Runs Bluetooth device inquiries and service searches through one DiscoveryAgent, and reports to
 * a callback listener with COMPLETED, SELECTED or BACK. startApp must run first, because it
 * fetches the agent. startInquiry resets the lists and the window's list, and each device found is
 * appended at the same index to devices, names, the console screen and the window's list. When the
 * inquiry completes, the screen is printed. Picking a device, on the console or through
 * GetSelectDriver, starts a service search whose records collect in services, and its completion
 * either notifies the callback or triggers the window's send.
 */
package net.lornenor.bluecove.blueletconsole;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import net.lornenor.bluecove.CommandListener;
import net.lornenor.bluecove.MessageUI;
import net.lornenor.bluecove.spp_console.SPP_Main;

/**
 * Searches devices and their services, and shows the devices found on the device screen: Back,
 * then one command a device.
 */
public class BLUEletConsole implements DiscoveryListener, CommandListener
{
	public static final String COMPLETED = "COMPLETED";
	public static final String SELECTED = "SELECTED";
	public static final String BACK = "BACK";

	CommandListener callback;
	DiscoveryAgent agent = null;
	MessageUI ui = null;
	UUID[] uuids = null;
	Vector devices = new Vector();
	Vector names = new Vector();
	Vector services = new Vector();
	/**
	 * Holds -1 until a service search starts; destroyApp passes the last id to
	 * cancelServiceSearch.
	 */
	int transID = -1;
	// True while the service search was started by the window's send button.
	boolean sendWhenDone = false;

	public BLUEletConsole(CommandListener callback)
	{
		this.callback = callback;
	}

	public void startApp()
	{
		newUI();
		try
		{
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		}
		catch (IOException e)
		{
			SPP_Main.alert(e, ui);
		}
	}

	/**
	 * Every screen starts with Back alone, so device i becomes command i+2; clearing devices and
	 * names keeps names.indexOf aligned with devices.
	 */
	void newUI()
	{
		devices.removeAllElements();
		names.removeAllElements();
		ui = new MessageUI();
		ui.addCommand("Back");
		ui.setCommandListener(this);
	}

	public void pauseApp()
	{
		agent.cancelInquiry(this);
	}

	public void destroyApp(boolean unconditional)
	{
		agent.cancelInquiry(this);
		agent.cancelServiceSearch(transID);
	}

	public void startInquiry(int accessCode, UUID[] uuids)
	{
		newUI();
		// The window's list mirrors devices, so it restarts with them, ahead of any device found.
		SPP_Main.display.asyncExec(new Runnable()
		{
			public void run()
			{
				SPP_Main.listName.removeAll();
			}
		});
		this.uuids = uuids;
		try
		{
			agent.startInquiry(accessCode, this);
		}
		catch (Exception e)
		{
			SPP_Main.alert(e, ui);
		}
	}

	public MessageUI getUI()
	{
		return ui;
	}

	public void GetSelectDriver(int index)
	{
		searchServices(index, true);
	}

	void searchServices(int index, boolean send)
	{
		services.removeAllElements();
		// Recorded before the search starts so that serviceSearchCompleted knows which of the two
		// paths to take.
		sendWhenDone = send;
		try
		{
			// The null attribute set asks for the default attributes only, and uuids comes from
			// the last startInquiry; an index outside devices throws from elementAt, which the
			// IOException catch does not cover.
			transID = agent.searchServices(null, uuids, (RemoteDevice) devices.elementAt(index), this);
		}
		catch (IOException e)
		{
			SPP_Main.alert(e, ui);
		}
	}

	public ServiceRecord getFirstDiscoveredService()
	{
		// Null when the last search found no record, so callers must handle a device with no
		// matching service.
		return services.isEmpty() ? null : (ServiceRecord) services.firstElement();
	}

	public void commandAction(String label, MessageUI screen)
	{
		if (label.equals("Back"))
			callback.commandAction(BACK, ui);
		else
		{
			// SELECTED reaches the callback before the search starts, and COMPLETED follows later
			// from serviceSearchCompleted.
			callback.commandAction(SELECTED, ui);
			// indexOf returns the first match, so two devices sharing a name both lead to the
			// first one.
			searchServices(names.indexOf(label), false);
		}
	}

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
	{
		String name;
		try
		{
			// False uses a name already known to the stack without asking the device; on failure
			// the address stands in as the label.
			name = btDevice.getFriendlyName(false);
		}
		catch (IOException e)
		{
			name = btDevice.getBluetoothAddress();
		}
		devices.addElement(btDevice);
		names.addElement(name);
		ui.addCommand(name);
		final String item = name;
		SPP_Main.display.asyncExec(new Runnable()
		{
			public void run()
			{
				SPP_Main.listName.add(item);
				SPP_Main.sendMsgbutton.setEnabled(true);
			}
		});
	}

	public void inquiryCompleted(int discType)
	{
		// On an error the screen is not printed; a completed or terminated inquiry prints whatever
		// devices were found.
		if (discType == INQUIRY_ERROR)
			SPP_Main.alert("Device search failed", ui);
		else
			ui.showui();
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
	{
		// May be called several times in one search, so records are appended, not replaced.
		for (int i = 0; i < servRecord.length; i++)
			services.addElement(servRecord[i]);
	}

	public void serviceSearchCompleted(int transID, int respCode)
	{
		// A console pick ends in COMPLETED; a window send only sends if Yes_No_sendMsg is set at
		// the moment the search ends.
		if (!sendWhenDone)
			callback.commandAction(COMPLETED, ui);
		else if (SPP_Main.Yes_No_sendMsg)
			SPP_Main.sendMsg();
	}
}
