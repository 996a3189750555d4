package work.update;

/**
 * Has no members. Its only code is the static call run when the class loads.
 */
public final class WorkProgressUpdater {

  static {
    q0.v_2.f("WorkProgressUpdater");
  }

}
