/*
 * Runs three rounds of WaveBot against sample.SpinBot in the engine on an 800 by 600 field. A
 * listener gathers the results, any battle errors and WaveBot's printed output each turn. The test
 * then requires no errors, neither "Exception" nor "Error" in that output, and some bullet damage
 * by WaveBot.
 */
package targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/** A battle in the real engine, the robot loaded from the robots dir that the build fills. */
public class BattleTest {
    BattleResults ours;
    StringBuilder output = new StringBuilder();
    StringBuilder errors = new StringBuilder();

    @Test
    public void robotLoadsRunsAndHits() {
        // The engine's home is the target directory, and robots are looked up under it.
        RobocodeEngine engine = new RobocodeEngine(new File("target"));
        engine.addBattleListener(new BattleAdaptor() {
            public void onBattleCompleted(BattleCompletedEvent e) {
                for (BattleResults result : e.getIndexedResults()) {
                    // The loaded name can carry more after the class name, as the * in the
                    // repository query allows.
                    if (result.getTeamLeaderName().startsWith("targeting.WaveBot")) ours = result;
                }
            }

            public void onBattleError(BattleErrorEvent e) {
                errors.append(e.getError()).append('\n');
            }

            public void onTurnEnded(TurnEndedEvent e) {
                for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots()) {
                    if (robot.getName().startsWith("targeting.WaveBot")) output.append(robot.getOutputStreamSnapshot());
                }
            }
        });
        RobotSpecification[] robots = engine.getLocalRepository("targeting.WaveBot*,sample.SpinBot");
        // Two only when the build has put WaveBot in the robots dir beside SpinBot.
        assertEquals(2, robots.length);
        // With true, the call waits until the battle ends, so ours is set before the asserts.
        engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(800, 600), robots), true);
        engine.close();

        assertEquals("", errors.toString());
        assertFalse(output.toString(), output.toString().matches("(?s).*(Exception|Error).*"));
        // If no result matched, ours is null and this line throws.
        assertTrue(ours.getBulletDamage() > 0);
    }
}
