package cern.fesa.plugin.view;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Log appender that shows the log of the plug-in and of the control library in the "FESA" console of the Console
 * view.
 * 
 */
public class ConsoleView extends AppenderSkeleton {

  /** Name of the console */
  private static final String CONSOLE_NAME = "FESA";

  /** Stream to the console, <code>null</code> until initialized */
  private MessageConsoleStream stream;

  /**
   * Constructor
   */
  public ConsoleView() {
    setLayout(new PatternLayout("%d{HH:mm:ss} %-5p %c{1}: %m%n"));
  }

  /**
   * Adds the console to the Console view; the log is shown there from then on.
   */
  public void initialize() {
    MessageConsole console = new MessageConsole(CONSOLE_NAME, null);
    ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
    stream = console.newMessageStream();
  }

  @Override
  protected void append(LoggingEvent event) {
    if (stream == null) {
      return;
    }
    stream.print(layout.format(event));
    String[] throwable = event.getThrowableStrRep();
    if (throwable != null) {
      for (String line : throwable) {
        stream.println(line);
      }
    }
  }

  @Override
  public void close() {
    closed = true;
  }

  @Override
  public boolean requiresLayout() {
    return true;
  }
}
