/*
 * Command screen offering serial server, client and exit commands, all handled by
 * SPP_Main.commandAction.
 */
package net.lornenor.bluecove.spp_console;

import net.lornenor.bluecove.MessageUI;

public class SPP_Screen extends MessageUI
{
	public SPP_Screen()
	{
		super();

		addCommand("Start Serial Server");
		addCommand("Run Serial Client");
		addCommand("Exit");
		setCommandListener(SPP_Main.instance);
	}
}
