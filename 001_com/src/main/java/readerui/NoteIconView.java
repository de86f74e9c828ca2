package readerui;

import android.content.Context;

import com.bn.nook.reader.model.Note;

import app.lrp.Annotation;

/**
 * The note icon that the reader puts beside an annotation of the open book: a {@link Note} view
 * that carries the reader's annotation ({@code app.lrp.Annotation}).
 */
public class NoteIconView extends Note {
    private Annotation mReaderAnnotation;

    public NoteIconView(Context context) {
        super(context);
    }

    /** The icon's id is its annotation's. */
    public void setId(long id) {
        setId((int) id);
    }

    public void setAnnotation(Annotation annotation) {
        mReaderAnnotation = annotation;
    }
}
