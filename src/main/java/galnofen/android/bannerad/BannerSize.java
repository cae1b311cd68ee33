/*
 * Banner sizes in dp; BannerAds reads width and height from each constant's name, so every name
 * must keep the form Size<W>x<H>.
 */
package galnofen.android.bannerad;

public enum BannerSize {
	Size320x50, Size768x90, Size728x90, Size640x100, Size300x250, Size160x600
}
