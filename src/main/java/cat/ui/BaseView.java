package cat.ui;

/**
 * The name cat.GameView extends; the drawing and media base is GameView.
 */
public class BaseView extends GameView {
}
