/*
 * Sends one string to a discovered serial service: connects to the record's URL without
 * authentication or encryption, writes the string and closes. A null record or an I/O failure is
 * reported on the SPP screen.
 */
package net.lornenor.bluecove.spp_bt;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import net.lornenor.bluecove.spp_console.SPP_Main;

public class SPP_Client
{
	public void send_SPP_message(ServiceRecord r, String msg)
	{
		if (r == null)
		{
			SPP_Main.alert("No serial service found", SPP_Main.instance.spp_screen);
			return;
		}
		try
		{
			StreamConnection conn = (StreamConnection) Connector.open(
			        r.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
			DataOutputStream out = conn.openDataOutputStream();
			// writeUTF puts a two-byte length before modified UTF-8, which the server's readUTF
			// expects.
			out.writeUTF(msg);
			out.close();
			conn.close();
		}
		catch (IOException e)
		{
			SPP_Main.alert(e, SPP_Main.instance.spp_screen);
		}
	}
}
