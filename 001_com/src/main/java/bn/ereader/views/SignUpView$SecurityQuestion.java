/*
 * Immutable pair of a security question's numeric id and its text, set once in the constructor and
 * only read afterwards.
 */
package bn.ereader.views;

/**
 * Keeps single Security Question
 * 
 */
public class SignUpView$SecurityQuestion {
    private int mId;
    private String mQuestion;

    public SignUpView$SecurityQuestion(int id, String question) {
        mId = id;
        mQuestion = question;
    }

    public int getId() {
        return this.mId;
    }

    public String getQuestion() {
        return this.mQuestion;
    }
}
