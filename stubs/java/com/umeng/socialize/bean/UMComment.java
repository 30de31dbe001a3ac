// Stand-in for the share service's SDK, which can't be had here: only a type here; the
// calls that would carry it all fail, as there is no service behind them.
package com.umeng.socialize.bean;

public class UMComment {
}
