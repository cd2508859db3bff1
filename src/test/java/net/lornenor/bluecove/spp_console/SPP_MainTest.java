/*
 * Captures standard output and feeds standard input through a pipe, so both the window and the
 * console screens can be driven. Setup starts the window on one emulated stack, waits for its send
 * button, starts the server on another stack, clicks the window's search button, and waits until
 * the console lists a third command. It then records the window's list and the send button's
 * state, which the tests share together with the captured output.
 */
package net.lornenor.bluecove.spp_console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;

import net.lornenor.bluecove.CommandListener;
import net.lornenor.bluecove.MessageUI;
import net.lornenor.bluecove.spp_bt.SPP_Server;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * SPP_Main's window on BlueCove's emulator; a second emulated device runs SPP_Server, and this
 * test's own thread is a third device, with no serial service.
 */
public class SPP_MainTest
{
	/**
	 * Holds all output from every test; waitFor matches anywhere in it unless it is reset.
	 */
	static ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Write end of the pipe installed as System.in, so type() reaches the console reader thread.
	 */
	static PipedOutputStream typed = new PipedOutputStream();
	/**
	 * Friendly name of this thread's own device, used to tell it apart from the server in the
	 * window's list.
	 */
	static String plainName;
	static String[] items;
	static boolean sendEnabled;

	@BeforeClass
	public static void searchFromTheWindow() throws Exception
	{
		// Autoflush, so each println reaches the buffer before waitFor looks.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		System.setIn(new PipedInputStream(typed));
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		plainName = LocalDevice.getLocalDevice().getFriendlyName();
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable()
		{
			public void run()
			{
				new SPP_Main().startApp();
			}
		});
		// startApp builds the window on another thread, so the test polls until the button exists.
		while (SPP_Main.sendMsgbutton == null)
			Thread.sleep(100);
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable()
		{
			public void run()
			{
				// The server's own thread has no device: let such threads be this one.
				BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getCurrentThreadBluetoothStackID());
				new SPP_Server().run_server();
			}
		});
		SPP_Main.display.syncExec(new Runnable()
		{
			public void run()
			{
				// The search button is found by its label among the send button's siblings.
				Control[] c = SPP_Main.sendMsgbutton.getParent().getChildren();
				for (int i = 0; i < c.length; i++)
					if (c[i] instanceof Button && ((Button) c[i]).getText().equals("搜索蓝牙设备"))
						c[i].notifyListeners(SWT.Selection, new Event());
			}
		});
		// A third command means Back plus two devices, printed only after the inquiry completes.
		waitFor("3. EmuDevice");
		SPP_Main.display.syncExec(new Runnable()
		{
			public void run()
			{
				items = SPP_Main.listName.getItems();
				sendEnabled = SPP_Main.sendMsgbutton.getEnabled();
			}
		});
	}

	/**
	 * Decodes with the same charset as the PrintStream, so the non-ASCII messages compare
	 * correctly.
	 */
	static String output() throws Exception
	{
		return out.toString("UTF-8");
	}

	static void waitFor(String text) throws Exception
	{
		// Polls up to 300 times at 100 ms, about 30 seconds; on failure the whole output is the
		// assertion message.
		for (int i = 0; i < 300 && !output().contains(text); i++)
			Thread.sleep(100);
		assertTrue(output(), output().contains(text));
	}

	static void type(String lines) throws Exception
	{
		// getBytes uses the default charset; the typed lines are ASCII digits and newlines.
		typed.write(lines.getBytes());
		typed.flush();
	}

	// The device screen lists Back first, then the devices in the order of the window's list.
	static int serverIndex()
	{
		// If the first window item is this thread's device, the server is at 1; otherwise it is at
		// 0.
		return items[0].equals(plainName) ? 1 : 0;
	}

	static void send(final String text, final boolean stop)
	{
		SPP_Main.display.syncExec(new Runnable()
		{
			public void run()
			{
				SPP_Main.listName.select(serverIndex());
				SPP_Main.strMsgText.setText(text);
				SPP_Main.sendMsgbutton.notifyListeners(SWT.Selection, new Event());
				// A second click right after the first is the stopped case that the first test
				// checks.
				if (stop)
					SPP_Main.sendMsgbutton.notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	@Test
	public void theWindowSendsTheTypedTextToTheSelectedDeviceUnlessStopped() throws Exception
	{
		// Two items: the server and this thread's device; the window's own device does not list
		// itself.
		assertEquals(2, items.length);
		assertTrue(sendEnabled);
		send("已停止 stopped", true);
		// Gives a stopped message time to arrive if the stop failed.
		Thread.sleep(5000);
		send("你好, SPP", false);
		// Newlines on both sides make the whole logged line match.
		waitFor("\n你好, SPP\n");
		assertFalse(output().contains("已停止 stopped"));
	}

	@Test
	public void aMinimisedWindowIsShownAgainFromItsTrayIcon() throws Exception
	{
		final Vector seen = new Vector();
		Runnable step = new Runnable()
		{
			public void run()
			{
				Shell shell = SPP_Main.sendMsgbutton.getShell();
				Tray tray = SPP_Main.display.getSystemTray();
				TrayItem[] icons = tray.getItems();
				if (shell.getVisible())
					shell.notifyListeners(SWT.Iconify, new Event());
				for (int i = 0; i < icons.length; i++)
					icons[i].notifyListeners(SWT.Selection, new Event());
				// First step: icons is read before iconifying, so nothing is clicked, giving
				// "false 1"; second step: the one icon is clicked, the shell shows again and the
				// icon goes, giving "true 0".
				seen.addElement(shell.getVisible() + " " + tray.getItemCount());
			}
		};
		SPP_Main.display.syncExec(step);
		Thread.sleep(1000);
		SPP_Main.display.syncExec(step);
		assertEquals("[false 1, true 0]", seen.toString());
	}

	@Test
	public void aConsoleSearchListsEachDeviceOnceInTheWindow() throws Exception
	{
		// Cleared so that waitFor sees only this search's screen.
		out.reset();
		SPP_Main.instance.spp_screen.showui();
		// Command 2 of the SPP screen is Run Serial Client, as the last test shows.
		type("2\n");
		waitFor("3. EmuDevice");
		SPP_Main.display.syncExec(new Runnable()
		{
			public void run()
			{
				items = SPP_Main.listName.getItems();
			}
		});
		// Still two items, so the new search cleared the window's list rather than appending to
		// it.
		assertEquals(2, items.length);
	}

	@Test
	public void typingADeviceNumberAndThePatchSendTheSampleMessage() throws Exception
	{
		SPP_Main.bluelet.getUI().showui();
		// Device i is command i+2 after Back; a server at index 1 means typing 3.
		type((serverIndex() + 2) + "\n");
		waitFor("\nSample Test Message\n");
		// Running the patch again must log a second Sample line, which the loop waits for.
		SPP_Main.instance.new WTK22beta2Patch().run();
		for (int i = 0; i < 50 && output().indexOf("Sample") == output().lastIndexOf("Sample"); i++)
			Thread.sleep(100);
		assertTrue(output(), output().indexOf("Sample") != output().lastIndexOf("Sample"));
	}

	@Test
	public void aDeviceWithoutSerialServiceIsReported() throws Exception
	{
		SPP_Main.bluelet.getUI().showui();
		// Picks the other device: with the server at 0 this types 3, with it at 1 it types 2.
		type((3 - serverIndex()) + "\n");
		// The alert is followed by the SPP screen printed again from its first command.
		waitFor("No serial service found\n1. Start Serial Server");
	}

	@Test
	public void aTypedNumberReachesTheScreensListenerAndNoOtherLineDoes() throws Exception
	{
		final Vector heard = new Vector();
		SPP_Screen screen = new SPP_Screen();
		screen.setCommandListener(new CommandListener()
		{
			public void commandAction(String label, MessageUI ui)
			{
				heard.addElement(label);
				heard.addElement(ui);
			}
		});
		screen.showui();
		// Only the 2 may reach the listener: 0 and 4 fall outside the screen's numbers, and Run
		// and the empty line fail parseInt.
		type("0\n4\nRun\n\n2\n");
		for (int i = 0; i < 50 && heard.isEmpty(); i++)
			Thread.sleep(100);
		assertEquals("Run Serial Client", heard.elementAt(0));
		// The listener receives the screen object itself.
		assertSame(screen, heard.elementAt(1));
	}
}
