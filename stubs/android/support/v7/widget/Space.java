// Stand-in for android.support.v7.widget.Space, which no served artifact holds: an empty view
// that only takes up the room its layout params give it.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class Space extends View {
    public Space(Context context) {
        super(context);
        setVisibility(INVISIBLE);
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
