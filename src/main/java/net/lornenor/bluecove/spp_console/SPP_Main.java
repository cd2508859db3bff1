/*
 * Runs an SWT desktop window that drives a Bluetooth serial-port (SPP) client and server through a
 * shared BLUEletConsole. startApp builds the console, client, server and screen, lays out the
 * window, and then blocks in the SWT event loop. Button handlers and commandAction pass device
 * searches, selections and messages back into the console and client. Most state sits in static
 * fields so that the anonymous listeners and static helpers such as sendMsg can reach it. The
 * constructor must run before SPP_Screen is built, because the screen registers SPP_Main.instance
 * as its command listener.
 */
package net.lornenor.bluecove.spp_console;

import inputstr.jni.WinInputStr;

import java.awt.Toolkit;
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.UUID;

import net.lornenor.bluecove.CommandListener;
import net.lornenor.bluecove.MessageUI;
import net.lornenor.bluecove.blueletconsole.BLUEletConsole;
import net.lornenor.bluecove.spp_bt.SPP_Client;
import net.lornenor.bluecove.spp_bt.SPP_Server;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TrayItem;

public class SPP_Main implements CommandListener
{
	/**
	 * Set by the constructor and cleared by quitApp; SPP_Screen reads it to register itself as a
	 * command source.
	 */
	public static SPP_Main instance = null;
	
	public SPP_Screen spp_screen = null;
	static BLUEletConsole bluelet = null;
	static SPP_Client spp_client = null;
	SPP_Server spp_server = null;
	public static Label strLabel = null;
	public static Label infoLabel = null;
	public static Display display=null;
	public static List listName ;
	public static Text strMsgText=null;	
	/**
	 * Copy of the text box taken when sending starts, so sendMsg sends that copy rather than the
	 * live text.
	 */
	static String strMsg=null;
	public static Group group_1=null;
	public static Button sendMsgbutton=null;
	/**
	 * Set true when a send starts and false when the user stops it with the same button.
	 */
	public static boolean Yes_No_sendMsg=true;
		

	public SPP_Main()
	{
		super();
		instance = this;
	}

	/**
	 * startApp blocks until the event loop ends, and closing the window exits the JVM through
	 * quitApp; the wait below only keeps the main thread parked if startApp returns some other
	 * way.
	 */
	public static void main(String[] args)
	{
		(new SPP_Main()).startApp();
		Object temp = new Object();
		synchronized (temp){
            try {
                temp.wait();
            } catch (InterruptedException e) {;}
        }
	}

	public void startApp()
	{

		// The console gets this as its listener, and it is built before SPP_Screen, whose
		// constructor needs instance already set.
		bluelet = new BLUEletConsole(this);
		bluelet.startApp();
		spp_client = new SPP_Client();
		spp_server = new SPP_Server();
		spp_screen = new SPP_Screen();
	
			
		display = new Display();
		Shell shell = new Shell(display, SWT.CLOSE | SWT.SYSTEM_MODAL);
		shell.setSize(500, 523);
		shell.setText("蓝牙手机图书馆V1.6");
		
		// 得到屏幕的大小，然后设置主窗口在屏幕上的位置，使之居中
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		int shellHeight = shell.getBounds().height;
		int shellWidth = shell.getBounds().width;
		// Clamping keeps the offsets non-negative; on a 1920x1080 screen the 500x523 shell lands
		// at (710, 278), since 1420/2 is 710 and 557/2 truncates to 278.
		if (shellHeight > screenHeight)
		    shellHeight = screenHeight;
		if (shellWidth > screenWidth)
		    shellWidth = screenWidth;
		shell.setLocation((screenWidth - shellWidth) / 2,
	        (screenHeight - shellHeight) / 2);
		
		shell.open();
		                 
		Group group = new Group(shell, SWT.NONE);
		group.setText("已经配对的蓝牙设备");
		group.setBounds(10, 10, 218, 147);

		listName = new List(group,SWT.BORDER);		
		listName.setBounds(10, 17, 194, 106);
		
		group_1 = new Group(shell, SWT.NONE);
		group_1.setText("软件状态");
		group_1.setBounds(254, 10, 209, 147);
		infoLabel = new Label(group_1, SWT.NONE);		
		infoLabel.setText("");
		infoLabel.setBounds(10, 23, 189, 101);
				
		
	
		Group group_2 = new Group(shell, SWT.NONE);
		group_2.setText("发送文字到手机端");
		group_2.setBounds(10, 175, 456, 239);

		strMsgText = new Text(group_2, SWT.MULTI | SWT.WRAP
		        | SWT.V_SCROLL | SWT.BORDER);
		strMsgText.setBounds(10, 28, 435, 201);

		final Button searchBTbutton = new Button(shell, SWT.BORDER);
		searchBTbutton.setText("搜索蓝牙设备");
		searchBTbutton.setBounds(25, 442, 97, 29);

		sendMsgbutton = new Button(shell, SWT.BORDER);
		sendMsgbutton.setText("发送数据");
		sendMsgbutton.setBounds(186, 442, 92, 30);
		sendMsgbutton.setEnabled(false);
		
		Button helpbutton = new Button(shell, SWT.BORDER);
		helpbutton.setText("帮助");
		helpbutton.setBounds(347, 442, 88, 28);
		
		
		sendMsgbutton.addSelectionListener(new SelectionListener(){
			
			public void widgetSelected(SelectionEvent e) {
				// The button label doubles as the send state and toggles between the start and
				// stop captions; a start click with no device selected (index -1) changes nothing.
				if(sendMsgbutton.getText().equals("发送数据"))
			    {			    
				  if(listName.getSelectionIndex()!=-1)
				  {
					  bluelet.GetSelectDriver(listName.getSelectionIndex());
					  strMsg=strMsgText.getText();
					  sendMsgbutton.setText("停止发送");
					  infoLabel.setText("正在发送数据");
					  Yes_No_sendMsg=true;
				     
				  }		
				}					
			    else
			    {
			    	sendMsgbutton.setText("发送数据");
			    	infoLabel.setText("终止发送数据");
			    	Yes_No_sendMsg=false;
			    }						
			}
			public void widgetDefaultSelected(SelectionEvent e) {
	          widgetSelected(e);
			}
		});
		
		searchBTbutton.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				// Acts only while the label shows the search caption; the device list is cleared
				// before the console UI is shown.
				if(searchBTbutton.getText().equals("搜索蓝牙设备"))
				{					
				bluelet.startInquiry(DiscoveryAgent.GIAC, new UUID[]{SPP_Server.uuid});			    
				listName.removeAll();			
				bluelet.getUI().showui();	
				}			
			}
			public void widgetDefaultSelected(SelectionEvent e) {
	          widgetSelected(e);
			}
		});
		helpbutton.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				WinInputStr box=new WinInputStr();
				box.WinInputStr("s");
			}
			public void widgetDefaultSelected(SelectionEvent e) {
	          widgetSelected(e);
			}
		});
						
		shell.addShellListener(new ShellListener(){

			public void shellDeactivated(ShellEvent arg0) {
				
			}

			public void shellActivated(ShellEvent arg0) {
				
			}

			// The server's done flag is set before its connection is closed, and any close error
			// is ignored because quitApp ends the process next.
			public void shellClosed(ShellEvent arg0) {
				try
				{
					//从初始窗口退出
					spp_server.done=true;
					if (spp_server.server!=null) spp_server.server.close();
				}
				catch (IOException ioe1)
				{
				}
				quitApp();
				
			}

			public void shellDeiconified(ShellEvent arg0) {
				
			}

			// Minimising hides the shell; its tray icon shows it again.
			public void shellIconified(ShellEvent arg0) {
				final Shell shell = (Shell)arg0.getSource();
				// Each minimise creates a new tray item; clicking it disposes that item and
				// restores the shell.
				final TrayItem trayItem = new TrayItem(display.getSystemTray(), SWT.NONE);
				trayItem.setImage(shell.getImage());
				trayItem.addSelectionListener(new SelectionListener(){
					public void widgetSelected(SelectionEvent e) {
						trayItem.dispose();
						shell.setVisible(true);
						shell.setMinimized(false);
					}
					public void widgetDefaultSelected(SelectionEvent e) {
						widgetSelected(e);
					}
				});
				shell.setVisible(false);
			}
			
		});
			
		// Relative to the working directory, so main.ico must sit where the program is launched.
		String fname = System.getProperty("user.dir") + java.io.File.separator + "main.ico";
		Image myImage =new Image(Display.getCurrent(),fname);		
				
		shell.setImage(myImage);

		shell.layout();
		shell.open();
		// Runs until the shell is disposed; sleep waits for the next OS event whenever none is
		// queued.
		while(!shell.isDisposed()){
			if(!display.readAndDispatch())
				display.sleep();
		}
		
		display.dispose();			
	}

	public void pauseApp()
	{
		bluelet.pauseApp();

	}

	public static void sendMsg()
	{
		// Sends to the first service the console discovered, using the text captured at the send
		// click.
		spp_client.send_SPP_message(bluelet.getFirstDiscoveredService(), strMsg);
	}
	
	

	public void destroyApp(boolean unconditional)
	{
		bluelet.destroyApp(unconditional);
	}

	public static void quitApp()
	{
		// Clears the shared instance and then ends the JVM, so nothing after this call runs.
		instance = null;
		System.exit(0);
	}

	public static void log(String logMsg)
	{
		System.out.println(logMsg);
	}

	public static void alert(Exception e, MessageUI nextDisplayable)
	{
		// Both alert overloads only print to standard output and then switch to the given UI.
		System.out.println("Exception: "
		                             + e.getClass().getName() + " "
		                             + e.getMessage());
		nextDisplayable.showui();
	}

	public static void alert(String Content, MessageUI nextDisplayable)
	{
		System.out.println(Content);
		nextDisplayable.showui();
	}

	public void commandAction(String label, MessageUI ui)
	{
		// Console labels (COMPLETED, SELECTED, BACK) are accepted from any UI, while the text
		// commands only count when they come from spp_screen; COMPLETED sends a fixed test message
		// to the first discovered service.
		if (label.equals(BLUEletConsole.COMPLETED))
		{
			spp_client.send_SPP_message(bluelet.getFirstDiscoveredService(),
			                            "Sample Test Message");
			spp_screen.showui();
		}
		else if (label.equals(BLUEletConsole.SELECTED))
		{
			spp_screen.showui();
		}
		else if (ui == spp_screen && label.equals("Run Serial Client"))
		{
			bluelet.startInquiry(DiscoveryAgent.GIAC, new UUID[]{SPP_Server.uuid});
			bluelet.getUI().showui();
		}
		else if (ui == spp_screen  && label.equals("Start Serial Server"))
		{
			spp_server.run_server();
			spp_screen.showui();
		}
		else if (label.equals(BLUEletConsole.BACK))
		{
			spp_screen.showui();
		}
		else if (ui == spp_screen  && label.equals("Exit"))
		{
			try
			{
				// Same shutdown as closing the window: mark the server done, close its connection,
				// ignore close errors, then exit.
				spp_server.done=true;
				if (spp_server.server!=null) spp_server.server.close();
			}
			catch (IOException ioe1)
			{
			}
			quitApp();
		}
	}

	/**
	 * Runnable that sends the same fixed test message as the COMPLETED branch.
	 */
	public class WTK22beta2Patch implements Runnable
	{
		public void run()
		{
			spp_client.send_SPP_message(bluelet.getFirstDiscoveredService(),
			                            "Sample Test Message");
		}
	}
}
