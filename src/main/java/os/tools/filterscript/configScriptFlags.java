package os.tools.filterscript;

/**
 * The flag bits of a script: 1 root, 2 on network change, 4 tested, 8 on boot, 16 direct
 * executable, 32 wake lock, 64 notify on end, 128 notify only on error, 256 SMEvents, 512 keep
 * terminal, 1024 running notification.
 */
public class configScriptFlags {
	/** The script's terminal stays without a "Finished" broadcast. */
	public static final int KEEP_TERMINAL=512;
	private int flags;

	public configScriptFlags() {
		flags=0;
	}
	public configScriptFlags(int flags) {
		this.flags=flags;
	}
	public configScriptFlags(configScriptFlags other) {
		this.flags=other.flags;
	}
	public int getFlags() {
		return flags;
	}
	/** Replaces every bit. */
	public void set(int flags) {
		this.flags=flags;
	}
	/** True when any bit of mask is set, so getFlag(64|1024) asks for either. */
	public boolean getFlag(int mask) {
		return (flags & mask)!=0;
	}
	public void setFlag(boolean on,int mask) {
		if (on) flags|=mask;
		else flags&=~mask;
	}
	@Override
	public boolean equals(Object o) {
		return (o instanceof configScriptFlags) && ((configScriptFlags)o).flags==flags;
	}
	@Override
	public int hashCode() {
		return flags;
	}
}
