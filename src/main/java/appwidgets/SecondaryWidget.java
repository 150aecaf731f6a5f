package appwidgets;

/**
 * Second home-screen widget provider that MainActivity.updateWidgets and widgetWorker rebind; it shows and binds
 * the same view as PrimaryWidget, placed as a separate widget.
 */
public class SecondaryWidget extends PrimaryWidget {
}
