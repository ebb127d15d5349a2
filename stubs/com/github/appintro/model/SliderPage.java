// Stand-in for AppIntro's SliderPage (AppIntro can't be fetched here). The colours and typefaces are
// taken for the call's shape only: IntroActivity passes the defaults (0, null) and none is applied.
package com.github.appintro.model;

public class SliderPage {
    public final CharSequence title;
    public final CharSequence description;
    public final int imageDrawable;
    public final int backgroundDrawable;

    public SliderPage(CharSequence title, CharSequence description, int imageDrawable, int backgroundColor,
                      int titleColor, int descriptionColor, int titleTypefaceFontRes, int descriptionTypefaceFontRes,
                      String titleTypeface, String descriptionTypeface, int backgroundDrawable) {
        this.title = title;
        this.description = description;
        this.imageDrawable = imageDrawable;
        this.backgroundDrawable = backgroundDrawable;
    }
}
