package net.lornenor.bluecove;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * A screen of typed console commands. showui() makes it the current screen and prints its
 * commands numbered from 1; a line typed on standard input that holds one of those numbers is
 * handed to the current screen's listener.
 */
public class MessageUI
{
	/**
	 * Read by the reader thread without the lock, hence volatile; the screen shown last gets every
	 * typed line.
	 */
	static volatile MessageUI current = null;
	static Thread reader = null;

	Vector commands = new Vector();
	CommandListener listener = null;

	public void addCommand(String label)
	{
		commands.addElement(label);
	}

	public void setCommandListener(CommandListener listener)
	{
		this.listener = listener;
	}

	public void showui()
	{
		synchronized (MessageUI.class)
		{
			current = this;
			for (int i = 0; i < commands.size(); i++)
				System.out.println((i + 1) + ". " + commands.elementAt(i));
			// One reader serves every screen and is started only by the first showui.
			if (reader == null)
			{
				// A daemon thread, so that the console never keeps the program alive.
				reader = new Thread()
				{
					public void run()
					{
						readCommands();
					}
				};
				reader.setDaemon(true);
				reader.start();
			}
		}
	}

	static void readCommands()
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try
		{
			String line;
			// At end of input the thread ends, and since reader stays set it is never started
			// again.
			while ((line = in.readLine()) != null)
			{
				// Read once per line, so one line is handled by a single screen even if another is
				// shown meanwhile.
				MessageUI ui = current;
				try
				{
					int n = Integer.parseInt(line.trim());
					// A line that is not a number in 1..size is dropped; e.g. "0", "Run" or an
					// empty line.
					if (n >= 1 && n <= ui.commands.size() && ui.listener != null)
						ui.listener.commandAction((String) ui.commands.elementAt(n - 1), ui);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
		catch (IOException e)
		{
		}
	}
}
