package unnamed;

public class Entity2 {
  public int phase = 1;

  public ObjectList activeUnits = new ObjectList();

  /**
   * Moves the unit into the roster, takes it off the level and wakes the group. The cast fails for
   * anything that is not a Player.
   */
  public final void addToRoster(final Object ninja) {
    roster.add(ninja);
    EnemyList.removeFromNinjaCells((Player) ninja);
    idle = false;
  }

  public static boolean lockActive = false;
  public boolean triggered = false;
  public boolean idle = false;

  /**
   * Collects every roster unit whose wavePhase matches the current phase, or all of them when
   * allPhases is true, into the active list. Units with negative respawns or no hp are advanced
   * but never made active.
   */
  public final void update(final boolean allPhases) {
    if (idle) return;
    if (lockLeft != -1) {
      GameplayState.setLeftBound(lockLeft);
      GameplayState.setRightBound(lockRight, this);
    }

    for (int i = 0; i < roster.size; i++) {
      Player ninja = (Player) roster.get(i);
      if (ninja.wavePhase == phase || allPhases) {
        ninja.dropIn();
        ninja.faceTarget();
        if (ninja.respawns < 0 || 0 >= ninja.hp) continue;

        // Checked first so a unit updated in two phases is not added to ninjas twice.
        if (!GameplayState.ninjas.contains(ninja)) GameplayState.ninjas.add(ninja);
        activeUnits.add(ninja);
      }
    }
    triggered = true;
  }

  public int lockLeft = -1;

  public final void advance() {
    // drop finished units from the active list
    for (int i = 0; i < activeUnits.size; i++) {
      Player ninja = (Player) activeUnits.get(i);
      if (ninja.respawns > 0 || 0 < ninja.hp || -4 != ninja.action) continue;

      activeUnits.remove(ninja);
      // Steps back because remove shifts the next element into slot i. Without it that element
      // would be skipped.
      --i;
    }

    // When the active list empties, the next phase is tried. The group only goes idle if that
    // phase activates nobody.
    if (activeUnits.size <= 0) {
      phase++;
      update(false);
      if (activeUnits.size <= 0) {
        idle = true;
        if (lockLeft != -1) {
          // Widens the bounds back out once the group is finished.
          GameplayState.setRightBound(100000000, this);
          GameplayState.setLeftBound(0);
          lockActive = false;
        }
      }
    }

  }

  public int lockRight = 100000;

  public Entity2() {
    idle = true;
  }

  public ObjectList roster = new ObjectList();

  public void suspend(final boolean deep) {
    // An idle group only detaches itself from props and from the first level list that holds it.
    // A busy group is queued in savedUnits and suspends every roster unit.
    if (idle) {
      if (GameplayState.props.contains(this)) {
        GameplayState.props.remove(this);
        idle = true;
        for (int i = 0; i < EnemyList.propCells.length; i++) {
          ObjectList cell = EnemyList.propCells[i];
          if (null == cell) continue;

          if (cell.contains(this)) {
            cell.remove(this);
            return;
          }
        }
      }
      return;
    }
    GameplayState.savedUnits.add(this);
    {
      for (int i = 0; i < roster.size; i++) {
        Player ninja = (Player) roster.get(i);
        ninja.suspend(false);
      }
    }
  }

  /**
   * Clears the active list, takes every roster unit off the level, resets each unit and restarts
   * at phase 1. The roster itself is kept.
   */
  public void reset(final boolean deep) {
    activeUnits.clear();
    for (int i = 0; i < roster.size; i++) {
      Player ninja = (Player) roster.get(i);
      EnemyList.removeFromNinjaCells(ninja);
      ninja.reset(false);
    }
    phase = 1;
    idle = false;
    triggered = false;
    lockActive = false;
  }
}
