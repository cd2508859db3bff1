package inputstr.jni;

/**
 * Stand-in for the JNI binding to a native Windows help box, which cannot be had here: it
 * prints what it was asked to show.
 */
public class WinInputStr
{
	public void WinInputStr(String s)
	{
		System.out.println("WinInputStr: " + s);
	}
}
