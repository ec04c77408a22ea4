package com.galvonex.smarthome;

/**
 * 儲存情境 view 縮放後相關資訊
 */
class ViewSizes
{
	/**
	 * Width after scaling, used together with orig_width.
	 */
	public float dx = 0;				// script/action width(change)
	public float dy = 0;				// script/action height(change)
	
	/**
	 * Width before scaling, used as the base for the scaled size.
	 */
	public float orig_width = 0;		// script/action width(origin)
	public float orig_height = 0;		// script/action height(origin)
	public ScaleListener listener = null;	// zoom listener
}
