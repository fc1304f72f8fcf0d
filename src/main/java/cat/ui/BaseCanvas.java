package cat.ui;

/**
 * The name cat.engine.GameScene extends; the drawing and media base is GameView.
 */
public class BaseCanvas extends GameView {
}
