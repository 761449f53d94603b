package unnamed;

public class Entity2 {
  public int phase = 1;

  public ObjectList children = new ObjectList();

  /**
   * Moves the unit into the roster, takes it off the level and wakes the group. The cast fails for
   * anything that is not a Player.
   */
  public final void remove(final Object ninja) {
    units.add(ninja);
    EnemyList.removeFromCellsE((Player) ninja);
    idle = false;
  }

  public static boolean paused = false;
  public boolean ready = false;
  public boolean idle = false;

  /**
   * Collects every roster unit whose speed matches the current phase, or all of them when
   * allPhases is true, into the active list. Units with negative frames or no hp are advanced
   * but never made active.
   */
  public final void update(final boolean allPhases) {
    if (idle) return;
    if (timerId != -1) {
      GameplayState.setLeftBound(timerId);
      GameplayState.setRightBound(delay, this);
    }

    for (int i = 0; i < units.size; i++) {
      Player ninja = (Player) units.get(i);
      if (ninja.speed == phase || allPhases) {
        ninja.advanceFrame();
        ninja.faceTarget();
        if (ninja.frames < 0 || 0 >= ninja.hp) continue;

        // Checked first so a unit updated in two phases is not added to groupE twice.
        if (!GameplayState.groupE.contains(ninja)) GameplayState.groupE.add(ninja);
        children.add(ninja);
      }
    }
    ready = true;
  }

  public int timerId = -1;

  public final void advance() {
    // drop finished units from the active list
    for (int i = 0; i < children.size; i++) {
      Player ninja = (Player) children.get(i);
      if (ninja.frames > 0 || 0 < ninja.hp || -4 != ninja.action) continue;

      children.remove(ninja);
      // Steps back because remove shifts the next element into slot i. Without it that element
      // would be skipped.
      --i;
    }

    // When the active list empties, the next phase is tried. The group only goes idle if that
    // phase activates nobody.
    if (children.size <= 0) {
      phase++;
      update(false);
      if (children.size <= 0) {
        idle = true;
        if (timerId != -1) {
          // Widens the bounds back out once the group is finished.
          GameplayState.setRightBound(100000000, this);
          GameplayState.setLeftBound(0);
          paused = false;
        }
      }
    }

  }

  public int delay = 100000;

  public Entity2() {
    idle = true;
  }

  public ObjectList units = new ObjectList();

  public void suspend(final boolean deep) {
    // An idle group only detaches itself from groupA and from the first level list that holds it.
    // A busy group is queued in groupG and suspends every roster unit.
    if (idle) {
      if (GameplayState.groupA.contains(this)) {
        GameplayState.groupA.remove(this);
        idle = true;
        for (int i = 0; i < EnemyList.cellsB.length; i++) {
          ObjectList cell = EnemyList.cellsB[i];
          if (null == cell) continue;

          if (cell.contains(this)) {
            cell.remove(this);
            return;
          }
        }
      }
      return;
    }
    GameplayState.groupG.add(this);
    {
      for (int i = 0; i < units.size; i++) {
        Player ninja = (Player) units.get(i);
        ninja.suspend(false);
      }
    }
  }

  /**
   * Clears the active list, takes every roster unit off the level, resets each unit and restarts
   * at phase 1. The roster itself is kept.
   */
  public void reset(final boolean deep) {
    children.clear();
    for (int i = 0; i < units.size; i++) {
      Player ninja = (Player) units.get(i);
      EnemyList.removeFromCellsE(ninja);
      ninja.reset(false);
    }
    phase = 1;
    idle = false;
    ready = false;
    paused = false;
  }
}
