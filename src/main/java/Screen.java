/**
 * A scene with numbered states.
 */
public interface Screen extends Scene {

    /**
     * State numbers belong to each screen; a number means nothing across screens.
     */
    void changeState(int state);
}
