package readerui;

import android.content.Context;
import android.widget.ImageView;

import app.lrp.Annotation;

/**
 * The icon of a note on the page: it stands for its annotation (its id is the annotation's) and
 * sits at the note's place, its offsets from the page's top left corner.
 */
public class NoteIconView extends ImageView {
    private Annotation mAnnotation;
    private int mXOffset;

    public NoteIconView(Context context) {
        super(context);
    }

    public void setId(long id) {
        setId((int) id);
    }

    public void setAnnotation(Annotation annotation) {
        mAnnotation = annotation;
    }

    public void setXOffset(int xOffset) {
        mXOffset = xOffset;
        setTranslationX(xOffset);
    }

    public int getXOffset() {
        return mXOffset;
    }

    public void setYOffset(int yOffset) {
        setTranslationY(yOffset);
    }
}
