/*
 * Callback that receives a chosen command's label and the screen it came from.
 */
package net.lornenor.bluecove;

public interface CommandListener
{
	public void commandAction(String label, MessageUI ui);
}
