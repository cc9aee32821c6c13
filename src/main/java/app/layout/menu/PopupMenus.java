/*
 * Builds right-click popup menus for placed track and flex track on a layout view and shows them
 * at the click position. PopupMenus holds no layout state: labels come from Messages by key, and
 * every availability check and every action goes through the MenuActions callbacks. Each show
 * method builds a fresh JPopupMenu with the element's own items. It then forms a LayoutElementRef
 * from the element's type and guid and appends feedback, accessory and block sections for that
 * reference, in that order. A section with nothing at the reference adds nothing, one entry gives
 * flat items, and several give submenus listing entries by name.
 */
package app.layout.menu;

import app.catalogue.TrackType;
import app.locale.Messages;
import app.train.SimpleTrain;
import a.a.l.AccessoryDefinition;
import a.a.l.AccessoryState;
import a.a.l.AccessoryType;
import a.a.l.BlockDefinition;
import a.a.l.FeedbackDefinition;
import a.a.l.LayoutElementRef;
import a.a.l.LayoutElementType;

import java.awt.Component;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Manages all popup context menus for placed track, flex track, feedbacks,
 * accessories, and blocks.
 */
public class PopupMenus {

    /**
     * Interface defining all callback actions needed by the popup menus.
     */
    public interface MenuActions {

        // --- Track context menus ---
        void openTrackProperties(PlacedTrack track);

        /**
         * Called when the flex-track Properties item is clicked. That item is always present in
         * the flex-track menu, with no check before it.
         */
        void openFlexTrackProperties(FlexTrack flexTrack);

        /**
         * Queried while the placed-track menu is being built. False leaves the Delete item out
         * entirely rather than showing it disabled.
         */
        boolean canDeleteTrack(PlacedTrack track);

        /**
         * Same role as canDeleteTrack, for the flex-track menu.
         */
        boolean canDeleteFlexTrack(FlexTrack flexTrack);

        /**
         * Reached only from a Delete item that exists because canDeleteTrack returned true when
         * the menu opened. The check is not repeated when the item is clicked.
         */
        void deleteTrack(PlacedTrack track);

        void deleteFlexTrack(FlexTrack flexTrack);

        // --- Feedback actions ---
        List<FeedbackDefinition> getFeedbacksAt(LayoutElementRef ref);

        /**
         * Bound to the single-feedback Properties item or to one name entry in the feedback
         * properties submenu.
         */
        void openFeedbackProperties(FeedbackDefinition fb);

        /**
         * Consulted only for placed-track menus, where true removes that feedback's delete entry.
         * Flex-track menus offer delete without calling this at all.
         */
        boolean isFeedbackLocked(FeedbackDefinition fb);

        /**
         * Receives the exact definition captured when the menu was built, even when several
         * feedbacks share a displayed name.
         */
        void deleteFeedback(FeedbackDefinition fb);

        // --- Accessory actions ---
        List<AccessoryDefinition> getAccessoriesAt(LayoutElementRef ref);

        /**
         * Bound to the accessory Properties item or one name entry in its submenu. Every accessory
         * at the element gets one, fixed and crossing included.
         */
        void openAccessoryProperties(AccessoryDefinition acc);

        /**
         * Receives LEFT, STRAIGHT or RIGHT for a THREE_WAY track type, and STRAIGHT or DIVERGING
         * for a TURNOUT accessory. Other non-fixed, non-crossing accessories go through
         * toggleAccessory instead.
         */
        void setAccessoryState(AccessoryDefinition acc, AccessoryState state);

        /**
         * Used for accessories that are neither fixed, a crossing, three-way nor a turnout. It
         * takes no target state, so the implementation chooses the next one.
         */
        void toggleAccessory(AccessoryDefinition acc);

        /**
         * Offered for every accessory in the multi-accessory submenu. In the single case it is
         * offered once, either in place of state items or after them.
         */
        void deleteAccessory(AccessoryDefinition acc);

        /**
         * The result steers which state items appear: THREE_WAY gives three states, and
         * DOUBLE_SLIP only changes the wording of the two turnout items. It is tested before the
         * accessory type, so a THREE_WAY result wins over AccessoryType.TURNOUT.
         */
        TrackType getAccessoryTrackType(AccessoryDefinition acc);

        /**
         * A fixed accessory, like a crossing, gets no state or toggle items, only properties and
         * delete.
         */
        boolean isAccessoryFixed(AccessoryDefinition acc);

        // --- Block actions ---
        List<BlockDefinition> getBlocksAt(LayoutElementRef ref);

        void openBlockProperties(BlockDefinition block);

        void deleteBlock(BlockDefinition block);

        /**
         * Always offered for each block at the element, with no can* check before it.
         */
        void flipBlockDirection(BlockDefinition block);

        /**
         * The split point passed is the reference of the clicked element itself, not a distance
         * along it. The click distance is never forwarded here.
         */
        void splitBlock(BlockDefinition block, LayoutElementRef splitPoint);

        boolean canSplitBlock(BlockDefinition block, LayoutElementRef splitPoint);

        /**
         * Queried with the clicked element's reference, so the answer can differ for each piece of
         * track in the same block.
         */
        boolean canRemoveTrackFromBlock(BlockDefinition block, LayoutElementRef ref);

        void removeTrackFromBlock(BlockDefinition block, LayoutElementRef ref);

        void resetBlock(BlockDefinition block);

        /**
         * Asked only after canMoveTrain has returned true. True gives the block both a simple-move
         * and a route-move item; false gives a cannot-move item whose click shows
         * getCannotMoveReason.
         */
        boolean canSimpleMove(BlockDefinition block);

        /**
         * Takes no block, so it acts as a global gate. When false, no move items are offered and
         * every block gets an explanation item built on getCannotMoveTrainReason instead.
         */
        boolean canMoveTrain();

        void simpleMoveTrain(BlockDefinition block);

        /**
         * Reached from the single-block route-move item and from entries in the multi-block
         * submenu labelled with the free-move key.
         */
        void routeMoveBlock(BlockDefinition block);

        // --- Train actions ---
        boolean canPlaceTrainAtFeedback(FeedbackDefinition fb);

        /**
         * Fetched when the place-train item is clicked rather than when the menu opens, so the
         * count reflects trains added or placed in between. Zero trains shows a notice, one is
         * placed without asking, and more opens a chooser.
         */
        List<SimpleTrain> getSimpleTrains();

        /**
         * The train is either the only one returned or the one picked in the chooser. A cancelled
         * chooser never reaches this call.
         */
        void placeTrainAtFeedback(FeedbackDefinition fb, SimpleTrain train);

        BlockDefinition getBlockForFeedback(FeedbackDefinition fb);

        /**
         * Consulted only when exactly one block lies at the clicked element. The multi-block
         * branch builds no reverse entries.
         */
        boolean canReverseTrain(BlockDefinition block);

        void reverseTrain(BlockDefinition block);

        /**
         * Gates the remove-train item in both the single-block menu and the multi-block submenu.
         */
        boolean canRemoveTrainFromBlock(BlockDefinition block);

        void removeTrainFromBlock(BlockDefinition block);

        // --- Stop/brake position actions ---
        boolean canSetForwardStopPosition(BlockDefinition block, LayoutElementRef ref, double distance);

        /**
         * The distance is the value getDistanceAtPoint returned when the menu was built. It is
         * captured in the item's listener with block and ref and passed unchanged on click.
         */
        void setForwardStopPosition(BlockDefinition block, LayoutElementRef ref, double distance);

        /**
         * Depends only on the block, not on the click position, so a remove item can appear from a
         * click anywhere on that block.
         */
        boolean canRemoveForwardStopPosition(BlockDefinition block);

        void removeForwardStopPosition(BlockDefinition block);

        /**
         * Like the stop check, it receives the element and distance of the click, so the same
         * block may accept a brake position at one point and refuse it at another.
         */
        boolean canSetForwardBrakePosition(BlockDefinition block, LayoutElementRef ref, double distance);

        void setForwardBrakePosition(BlockDefinition block, LayoutElementRef ref, double distance);

        boolean canRemoveForwardBrakePosition(BlockDefinition block);

        void removeForwardBrakePosition(BlockDefinition block);

        /**
         * The reverse stop and brake methods mirror the forward ones. Set checks take block, ref
         * and click distance, while remove checks take only the block.
         */
        boolean canSetReverseStopPosition(BlockDefinition block, LayoutElementRef ref, double distance);

        void setReverseStopPosition(BlockDefinition block, LayoutElementRef ref, double distance);

        boolean canRemoveReverseStopPosition(BlockDefinition block);

        void removeReverseStopPosition(BlockDefinition block);

        boolean canSetReverseBrakePosition(BlockDefinition block, LayoutElementRef ref, double distance);

        void setReverseBrakePosition(BlockDefinition block, LayoutElementRef ref, double distance);

        boolean canRemoveReverseBrakePosition(BlockDefinition block);

        void removeReverseBrakePosition(BlockDefinition block);

        // --- Building marker actions ---

        /**
         * Returns the distance value on {@code ref} for the clicked point
         * {@code (modelX, modelY)}, used for stop and brake positions.
         *
         * @param ref the layout element reference (placed track or flex track)
         * @param modelX the model-space X coordinate of the click
         * @param modelY the model-space Y coordinate of the click
         * @return the distance at the clicked point
         */
        double getDistanceAtPoint(LayoutElementRef ref, int modelX, int modelY);

        // --- Helper methods ---

        /**
         * Gets the reason why a train cannot be moved.
         *
         * @return the reason message
         */
        String getCannotMoveTrainReason();

        /**
         * Gets the reason why this block cannot be simply moved.
         *
         * @param block the block
         * @return the reason message
         */
        String getCannotMoveReason(BlockDefinition block);

        /**
         * Gets the reason why a train cannot be placed at this feedback.
         *
         * @param fb the feedback
         * @return the reason message
         */
        String getCannotPlaceTrainReason(FeedbackDefinition fb);

        /**
         * Checks whether a track has turntable connections.
         *
         * @param track the track
         * @return true if the turntable connections item should be shown
         */
        boolean hasTurntableConnections(PlacedTrack track);

        /**
         * Opens the turntable connections dialog for a track.
         *
         * @param track the track
         */
        void openTurntableConnections(PlacedTrack track);

        // --- Turntable context menu actions ---

        /**
         * Checks whether a track has an operable turntable.
         *
         * @param track the track
         * @return true if the turntable submenu should be shown
         */
        boolean hasTurntable(PlacedTrack track);

        /**
         * Offered only when hasTurntable returned true. It is a top-level item, while the other
         * turntable operations sit in the operate submenu.
         */
        void calibrateTurntable(PlacedTrack track);

        /**
         * Bound to the message item in the operate submenu; like every operate callback, it
         * receives only the track.
         */
        void sendTurntableMessage(PlacedTrack track);

        void toggleTurntableSound(PlacedTrack track);

        void turntableShortBeep(PlacedTrack track);

        void turntableLongBeep(PlacedTrack track);

        void moveTurntableClockwise(PlacedTrack track);

        void moveTurntableCounterClockwise(PlacedTrack track);

        void toggleTurntableLamp(PlacedTrack track);

        void toggleTurntableLantern(PlacedTrack track);

        /**
         * Stop and Go in the turntable submenu use the shared button labels but call these
         * turntable-specific callbacks.
         */
        void stopTurntable(PlacedTrack track);

        void goTurntable(PlacedTrack track);

        // --- B-power marker actions ---
        void placeBPowerFeed(PlacedTrack track);
        /**
         * The B-power items are added for every placed track with no can* check, so these
         * callbacks may be called for any placed track.
         */
        void placeBPowerIsolation(PlacedTrack track);
        /**
         * The remove item is offered whether or not a marker exists on the track, so this can be
         * called with nothing to remove.
         */
        void removePowerMarker(PlacedTrack track);
    }

    /**
     * The component the popup is shown on, and the parent of every JOptionPane dialog these menus
     * open from their listeners.
     */
    private final Component parent;
    /**
     * Supplies every visibility decision and every behaviour. The same instance serves each menu
     * this object builds.
     */
    private final MenuActions actions;

    /**
     * Creates a new PopupMenus instance.
     *
     * @param parent the parent component for popup positioning
     * @param actions the callback interface for menu actions
     */
    public PopupMenus(Component parent, MenuActions actions) {
        // No null check is made here. A null actions only surfaces when the first menu is built
        // and calls into it.
        this.parent = parent;
        this.actions = actions;
    }

    /**
     * Shows the context menu for a placed track element.
     */
    public void showPlacedTrackMenu(PlacedTrack pt, int screenX, int screenY,
            int modelX, int modelY) {
        // A new popup for each call, so items never pile up across clicks and each listener closes
        // over this click's track and distance.
        JPopupMenu menu = new JPopupMenu();

        // Properties
        JMenuItem propertiesItem = new JMenuItem(Messages.get("context.properties"));
        // Properties is always the first entry, independent of any callback.
        propertiesItem.addActionListener(e -> actions.openTrackProperties(pt));
        menu.add(propertiesItem);

        // This separator is unconditional because the B-power submenu that follows is always
        // added.
        menu.addSeparator();

        // B-Power Feed/Isolate submenu
        JMenu bPowerMenu = new JMenu(Messages.get("context.power.bPower"));
        // All three B-power items are created without checking the track's current marker state.
        JMenuItem placeBPowerFeedItem = new JMenuItem(Messages.get("context.power.placeBPowerFeedHere"));
        placeBPowerFeedItem.addActionListener(e -> actions.placeBPowerFeed(pt));
        bPowerMenu.add(placeBPowerFeedItem);
        JMenuItem placeBPowerIsolationItem = new JMenuItem(Messages.get("context.power.placeBPowerIsolationHere"));
        placeBPowerIsolationItem.addActionListener(e -> actions.placeBPowerIsolation(pt));
        bPowerMenu.add(placeBPowerIsolationItem);
        JMenuItem removePowerMarkerItem = new JMenuItem(Messages.get("context.power.removePowerMarker"));
        removePowerMarkerItem.addActionListener(e -> actions.removePowerMarker(pt));
        bPowerMenu.add(removePowerMarkerItem);
        menu.add(bPowerMenu);

        // Turntable connections (only if track has turntable connections)
        if (actions.hasTurntableConnections(pt)) {
            // hasTurntableConnections and hasTurntable are independent checks, so a track can get
            // the connections item, the turntable items, both or neither.
            JMenuItem turntableConnectionsItem = new JMenuItem(
                    Messages.get("context.turntableConnections"));
            turntableConnectionsItem.addActionListener(
                    e -> actions.openTurntableConnections(pt));
            menu.add(turntableConnectionsItem);
        }

        // Turntable calibration (only if track has a turntable)
        if (actions.hasTurntable(pt)) {
            // Calibrate is added directly to the menu, beside the operate submenu, under the same
            // hasTurntable condition.
            JMenuItem calibrateItem = new JMenuItem(
                    Messages.get("context.turntable.calibrate"));
            calibrateItem.addActionListener(
                    e -> actions.calibrateTurntable(pt));
            menu.add(calibrateItem);

            // Turntable operation submenu
            JMenu turntableMenu = new JMenu(Messages.get("context.turntable.operate"));

            // The order of the operate items is the order shown: two step moves, message, sound,
            // two beeps, lamp, lantern, stop, go.
            JMenuItem cwItem = new JMenuItem(Messages.get("context.turntable.moveOneStepClockwise"));
            cwItem.addActionListener(e -> actions.moveTurntableClockwise(pt));
            turntableMenu.add(cwItem);

            JMenuItem ccwItem = new JMenuItem(Messages.get("context.turntable.moveOneStepCounterClockwise"));
            ccwItem.addActionListener(e -> actions.moveTurntableCounterClockwise(pt));
            turntableMenu.add(ccwItem);

            JMenuItem msgItem = new JMenuItem(Messages.get("context.turntable.message"));
            msgItem.addActionListener(e -> actions.sendTurntableMessage(pt));
            turntableMenu.add(msgItem);

            JMenuItem soundItem = new JMenuItem(Messages.get("context.turntable.operatingSound"));
            soundItem.addActionListener(e -> actions.toggleTurntableSound(pt));
            turntableMenu.add(soundItem);

            JMenuItem shortBeepItem = new JMenuItem(Messages.get("context.turntable.shortBeep"));
            shortBeepItem.addActionListener(e -> actions.turntableShortBeep(pt));
            turntableMenu.add(shortBeepItem);

            JMenuItem longBeepItem = new JMenuItem(Messages.get("context.turntable.longBeep"));
            longBeepItem.addActionListener(e -> actions.turntableLongBeep(pt));
            turntableMenu.add(longBeepItem);

            JMenuItem lampItem = new JMenuItem(Messages.get("context.turntable.lamp"));
            lampItem.addActionListener(e -> actions.toggleTurntableLamp(pt));
            turntableMenu.add(lampItem);

            JMenuItem lanternItem = new JMenuItem(Messages.get("context.turntable.lantern"));
            lanternItem.addActionListener(e -> actions.toggleTurntableLantern(pt));
            turntableMenu.add(lanternItem);

            JMenuItem turntableStopItem = new JMenuItem(Messages.get("button.stop"));
            turntableStopItem.addActionListener(e -> actions.stopTurntable(pt));
            turntableMenu.add(turntableStopItem);

            JMenuItem turntableGoItem = new JMenuItem(Messages.get("button.go"));
            turntableGoItem.addActionListener(e -> actions.goTurntable(pt));
            turntableMenu.add(turntableGoItem);

            // The submenu is added after it is filled, so when shown it holds all ten operate
            // items.
            menu.add(turntableMenu);
        }

        // Delete (only if deletable)
        if (actions.canDeleteTrack(pt)) {
            // Delete comes after the turntable entries, so the track's own items stay above the
            // first building-section separator.
            JMenuItem deleteItem = new JMenuItem(Messages.get("context.delete"));
            deleteItem.addActionListener(e -> actions.deleteTrack(pt));
            menu.add(deleteItem);
        }

        // Building components at this location
        LayoutElementRef ref = new LayoutElementRef(
                LayoutElementType.PLACED_TRACK, pt.getGuid());
        // The distance is computed once, before any block item is built. The same value is
        // captured by every stop and brake check and listener, so where the pointer is when an
        // item is later chosen has no effect.
        double trackDist = actions.getDistanceAtPoint(ref, modelX, modelY);
        // true turns on the lock filter, so locked feedbacks on placed track get no delete entry.
        // The flex-track menu passes false.
        addFeedbackItems(menu, ref, true);
        addAccessoryItems(menu, ref);
        // The feedback, accessory and block sections always come in this order. Each starts with
        // its own separator, but only when it has entries.
        addBlockItems(menu, ref, trackDist);

        // JPopupMenu.show takes positions in parent's coordinate space, so callers pass the click
        // position within parent. The model coordinates were needed only for the distance.
        menu.show(parent, screenX, screenY);
    }

    /**
     * Shows the context menu for a flex track element.
     */
    public void showFlexTrackMenu(FlexTrack flexTrack, int screenX, int screenY,
            int modelX, int modelY) {
        // Same build order as the placed-track menu but shorter: no separator after Properties,
        // and no B-power or turntable entries.
        JPopupMenu menu = new JPopupMenu();

        // Properties
        JMenuItem propertiesItem = new JMenuItem(Messages.get("context.properties"));
        propertiesItem.addActionListener(e -> actions.openFlexTrackProperties(flexTrack));
        menu.add(propertiesItem);

        // Delete (only if deletable)
        if (actions.canDeleteFlexTrack(flexTrack)) {
            // Present only when canDeleteFlexTrack approved it as the menu opened.
            JMenuItem deleteItem = new JMenuItem(Messages.get("context.delete"));
            deleteItem.addActionListener(e -> actions.deleteFlexTrack(flexTrack));
            menu.add(deleteItem);
        }

        // Building components at this location
        LayoutElementRef ref = new LayoutElementRef(
                LayoutElementType.FLEX_TRACK, flexTrack.getGuid());
        // As for placed track, one distance per menu, shared by every stop and brake item below.
        double flexDist = actions.getDistanceAtPoint(ref, modelX, modelY);
        // false disables the lock filter, so every feedback on flex track gets a delete entry,
        // even one for which isFeedbackLocked would return true.
        addFeedbackItems(menu, ref, false);
        addAccessoryItems(menu, ref);
        addBlockItems(menu, ref, flexDist);

        menu.show(parent, screenX, screenY);
    }

    /**
     * Adds feedback-related menu items for elements at the click location.
     *
     * @param menu the popup menu to add items to
     * @param ref the layout element reference
     * @param addDeleteForUnlocked whether delete items are limited to unlocked feedbacks
     */
    private void addFeedbackItems(JPopupMenu menu, LayoutElementRef ref,
            boolean addDeleteForUnlocked) {
        // The list size picks the layout: empty adds nothing, not even a separator; one feedback
        // gives flat items; two or more give submenus of feedback names. The callback must return
        // a list, possibly empty, because a null result would throw at the isEmpty call.
        List<FeedbackDefinition> feedbacks = actions.getFeedbacksAt(ref);

        if (feedbacks.isEmpty()) {
            return; // No feedbacks, no menu
        }

        // The separator is added only after the empty check, so an element without feedbacks
        // leaves no stray divider.
        menu.addSeparator();

        if (feedbacks.size() == 1) {
            // Single feedback - no submenu
            FeedbackDefinition fb = feedbacks.get(0);

            // In the single case the items use generic labels, not the feedback's name, because
            // there is only one feedback they could refer to.
            JMenuItem fbPropertiesItem = new JMenuItem(Messages.get("context.feedbackProperties"));
            fbPropertiesItem.addActionListener(e -> actions.openFeedbackProperties(fb));
            menu.add(fbPropertiesItem);

            // Place train item
            if (actions.canPlaceTrainAtFeedback(fb)) {
                // Whether placing is allowed is decided when the menu opens. The train list is
                // read only when the item is clicked.
                JMenuItem placeTrainItem = new JMenuItem(Messages.get("context.placeTrainHere"));
                placeTrainItem.addActionListener(e -> {
                    // Trace: an empty list shows the notice and places nothing. A list holding
                    // only A places A with no dialog. A list of A and B opens a chooser
                    // preselected on A.
                    List<SimpleTrain> trains = actions.getSimpleTrains();
                    if (trains.isEmpty()) {
                        // The notice body is a literal, not a Messages lookup; only the dialog
                        // title is localized.
                        JOptionPane.showMessageDialog(parent,
                            "No available simple trains.\nDefine a train first, or remove one from the layout.",
                            Messages.get("context.placeTrain"), JOptionPane.INFORMATION_MESSAGE);
                    } else if (trains.size() == 1) {
                        // A single train is placed without confirmation. The click is taken as
                        // enough intent.
                        actions.placeTrainAtFeedback(fb, trains.get(0));
                    } else {
                        // Multiple trains - show selection dialog
                        SimpleTrain selected = (SimpleTrain) JOptionPane.showInputDialog(
                            parent,
                            Messages.get("context.selectSimpleTrain"),
                            Messages.get("context.placeTrain"),
                            JOptionPane.PLAIN_MESSAGE,
                            null,
                            trains.toArray(),
                            trains.get(0));
                        // showInputDialog returns null when the chooser is cancelled or closed,
                        // and nothing is placed then. The cast holds because the options array is
                        // built from the SimpleTrain list itself.
                        if (selected != null) {
                            actions.placeTrainAtFeedback(fb, selected);
                        }
                    }
                });
                menu.add(placeTrainItem);
            } else {
                // Show option explaining why no train can be placed
                JMenuItem cannotPlaceItem = new JMenuItem(
                    Messages.get("context.cannotPlaceTrain"));
                // The reason is fetched on click, not when the menu is built, so it describes the
                // state at that moment.
                cannotPlaceItem.addActionListener(e -> {
                    JOptionPane.showMessageDialog(parent,
                        actions.getCannotPlaceTrainReason(fb),
                        Messages.get("context.cannotPlaceTrain"), JOptionPane.INFORMATION_MESSAGE);
                });
                menu.add(cannotPlaceItem);
            }

            // Trace: placed track (flag true) with a locked feedback gives false or false, so no
            // delete. Flex track (flag false) is true at the first operand, so isFeedbackLocked is
            // never called.
            if (!addDeleteForUnlocked || !actions.isFeedbackLocked(fb)) {
                JMenuItem fbDeleteItem = new JMenuItem(Messages.get("context.deleteFeedback"));
                fbDeleteItem.addActionListener(e -> actions.deleteFeedback(fb));
                menu.add(fbDeleteItem);
            }
        } else {
            // Multiple feedbacks - use submenus
            JMenu fbPropertiesMenu = new JMenu(Messages.get("context.feedbackProperties"));
            JMenu placeTrainMenu = new JMenu(Messages.get("context.placeTrainHere"));
            JMenu fbDeleteMenu = new JMenu(Messages.get("context.deleteFeedback"));

            // One loop fills all three submenus, so their entries list the feedbacks in the same
            // order as getFeedbacksAt returned them.
            for (FeedbackDefinition fb : feedbacks) {
                // Entries are labelled only by feedback name. Two feedbacks with the same name
                // give entries that look alike, though each is bound to its own definition.
                JMenuItem fbPropItem = new JMenuItem(fb.getName());
                fbPropItem.addActionListener(e -> actions.openFeedbackProperties(fb));
                fbPropertiesMenu.add(fbPropItem);

                // Place train option for each feedback
                if (actions.canPlaceTrainAtFeedback(fb)) {
                    JMenuItem placeItem = new JMenuItem(fb.getName());
                    // Same zero, one or many train flow as the single-feedback item, bound to this
                    // iteration's feedback.
                    placeItem.addActionListener(e -> {
                        List<SimpleTrain> trains = actions.getSimpleTrains();
                        if (trains.isEmpty()) {
                            JOptionPane.showMessageDialog(parent,
                                "No available simple trains.\nDefine a train first, or remove one from the layout.",
                                Messages.get("context.placeTrain"), JOptionPane.INFORMATION_MESSAGE);
                        } else if (trains.size() == 1) {
                            actions.placeTrainAtFeedback(fb, trains.get(0));
                        } else {
                            // Multiple trains - show selection dialog
                            SimpleTrain selected = (SimpleTrain) JOptionPane.showInputDialog(
                                parent,
                                Messages.get("context.selectSimpleTrain"),
                                Messages.get("context.placeTrain"),
                                JOptionPane.PLAIN_MESSAGE,
                                null,
                                trains.toArray(),
                                trains.get(0));
                            if (selected != null) {
                                actions.placeTrainAtFeedback(fb, selected);
                            }
                        }
                    });
                    placeTrainMenu.add(placeItem);
                } else {
                    // Show option explaining why no train can be placed
                    JMenuItem cannotPlaceItem = new JMenuItem(
                        fb.getName() + Messages.get("context.cannotPlaceTrain.suffix"));
                    // A feedback where no train can be placed still gets an entry in the
                    // place-train submenu, its name plus a suffix, and clicking it shows the
                    // reason.
                    cannotPlaceItem.addActionListener(e -> {
                        JOptionPane.showMessageDialog(parent,
                            actions.getCannotPlaceTrainReason(fb),
                            Messages.get("context.cannotPlaceTrain"), JOptionPane.INFORMATION_MESSAGE);
                    });
                    placeTrainMenu.add(cannotPlaceItem);
                }

                // Only add delete option if not locked
                if (!addDeleteForUnlocked || !actions.isFeedbackLocked(fb)) {
                    // Lock filtering matches the single case. With the flag true and every
                    // feedback locked, the delete submenu stays empty.
                    JMenuItem fbDelItem = new JMenuItem(fb.getName());
                    fbDelItem.addActionListener(e -> actions.deleteFeedback(fb));
                    fbDeleteMenu.add(fbDelItem);
                }
            }

            // Properties has one entry per feedback, and the list is known to be non-empty here,
            // so it is added without a count check.
            menu.add(fbPropertiesMenu);
            if (placeTrainMenu.getItemCount() > 0) {
                menu.add(placeTrainMenu);
            }
            // An empty delete submenu is left out rather than shown with no children.
            if (fbDeleteMenu.getItemCount() > 0) {
                menu.add(fbDeleteMenu);
            }
        }
    }

    /**
     * Adds accessory-related menu items for elements at the click location.
     *
     * @param menu the popup menu to add items to
     * @param ref the layout element reference
     */
    private void addAccessoryItems(JPopupMenu menu, LayoutElementRef ref) {
        // Same empty, single and multiple split as the feedback section, but with no lock flag.
        // Here fixed and crossing accessories are the ones kept from getting state controls.
        List<AccessoryDefinition> accessories = actions.getAccessoriesAt(ref);

        if (accessories.isEmpty()) {
            return; // No accessories, no menu
        }

        // As in the feedback section, the divider appears only once there is at least one
        // accessory.
        menu.addSeparator();

        if (accessories.size() == 1) {
            // Single accessory - no submenu
            AccessoryDefinition acc = accessories.get(0);
            // Both lookups are made once and reused by the branch choice and by the delete check
            // after it.
            TrackType trackType = actions.getAccessoryTrackType(acc);
            boolean isFixed = actions.isAccessoryFixed(acc);

            JMenuItem accPropertiesItem = new JMenuItem(Messages.get("context.accessoryProperties"));
            accPropertiesItem.addActionListener(e -> actions.openAccessoryProperties(acc));
            menu.add(accPropertiesItem);

            // Branch order matters: fixed or crossing first, then track type THREE_WAY, then
            // accessory type TURNOUT, then toggle. A fixed three-way turnout therefore gets only
            // delete, and a three-way accessory typed TURNOUT still gets three states.
            if (isFixed || acc.getType() == AccessoryType.CROSSING) {
                // In this branch delete takes the place of the state items. The later delete
                // condition is the exact complement, so exactly one delete item appears either
                // way.
                JMenuItem accDeleteItem = new JMenuItem(Messages.get("context.deleteAccessory"));
                accDeleteItem.addActionListener(e -> actions.deleteAccessory(acc));
                menu.add(accDeleteItem);
            } else if (trackType == TrackType.THREE_WAY) {
                // 3-way turnout - show left, straight, right options
                JMenuItem leftItem = new JMenuItem(Messages.get("context.setTurnoutLeft"));
                leftItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.LEFT));
                menu.add(leftItem);

                JMenuItem straightItem = new JMenuItem(Messages.get("context.setTurnoutStraight"));
                straightItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.STRAIGHT));
                menu.add(straightItem);

                JMenuItem rightItem = new JMenuItem(Messages.get("context.setTurnoutRight"));
                rightItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.RIGHT));
                menu.add(rightItem);
            } else if (acc.getType() == AccessoryType.TURNOUT) {
                // Turnout or double-slip - show bent/straight options
                String turnoutType = trackType == TrackType.DOUBLE_SLIP ? Messages.get("context.accessory.doubleSlip") : Messages.get("context.accessory.turnout");
                // The key's text is used as a String.format pattern, with the turnout or
                // double-slip word as its only argument. A pattern with more than one specifier
                // would throw while the menu is being built.
                JMenuItem straightItem = new JMenuItem(String.format(Messages.get("context.setAccessoryStraight"), turnoutType));
                straightItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.STRAIGHT));
                menu.add(straightItem);

                JMenuItem bentItem = new JMenuItem(String.format(Messages.get("context.setAccessoryBent"), turnoutType));
                // The bent item maps to DIVERGING. Double-slip and plain turnouts share these two
                // states and differ only in wording.
                bentItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.DIVERGING));
                menu.add(bentItem);
            } else {
                // Other accessories - toggle
                JMenuItem toggleItem = new JMenuItem(Messages.get("context.toggleAccessory"));
                // Any accessory not caught by the earlier branches is driven through
                // toggleAccessory, with no state argument.
                toggleItem.addActionListener(e -> actions.toggleAccessory(acc));
                menu.add(toggleItem);
            }

            // Non-fixed, non-crossing accessories get delete after their state items, keeping
            // properties first and delete last.
            if (!isFixed && acc.getType() != AccessoryType.CROSSING) {
                JMenuItem deleteItem = new JMenuItem(Messages.get("context.deleteAccessory"));
                deleteItem.addActionListener(e -> actions.deleteAccessory(acc));
                menu.add(deleteItem);
            }
        } else {
            // Multiple accessories - use submenus
            JMenu accPropertiesMenu = new JMenu(Messages.get("context.accessoryProperties"));
            // The control submenu gets either a direct toggle entry or a nested per-accessory
            // submenu, depending on type. Fixed and crossing accessories add nothing to it.
            JMenu accControlMenu = new JMenu(Messages.get("context.setAccessory"));
            JMenu accDeleteMenu = new JMenu(Messages.get("context.deleteAccessory"));

            for (AccessoryDefinition acc : accessories) {
                TrackType trackType = actions.getAccessoryTrackType(acc);
                boolean isFixed = actions.isAccessoryFixed(acc);

                JMenuItem accPropItem = new JMenuItem(acc.getName());
                accPropItem.addActionListener(e -> actions.openAccessoryProperties(acc));
                accPropertiesMenu.add(accPropItem);

                // Same precedence as the single case. Here, though, fixed and crossing accessories
                // just get no control entry, instead of a delete item in its place.
                if (!isFixed && acc.getType() != AccessoryType.CROSSING) {
                    if (trackType == TrackType.THREE_WAY) {
                        // 3-way turnout - create submenu with left, straight, right
                        JMenu turnoutMenu = new JMenu(acc.getName());

                        // Inside a nested submenu titled with the accessory's name, the shorter
                        // left, straight and right labels are used.
                        JMenuItem leftItem = new JMenuItem(Messages.get("context.left"));
                        leftItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.LEFT));
                        turnoutMenu.add(leftItem);

                        JMenuItem straightItem = new JMenuItem(Messages.get("context.straight"));
                        straightItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.STRAIGHT));
                        turnoutMenu.add(straightItem);

                        JMenuItem rightItem = new JMenuItem(Messages.get("context.right"));
                        rightItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.RIGHT));
                        turnoutMenu.add(rightItem);

                        accControlMenu.add(turnoutMenu);
                    } else if (acc.getType() == AccessoryType.TURNOUT) {
                        // Turnout or double-slip - show bent/straight options
                        String turnoutType = trackType == TrackType.DOUBLE_SLIP ? Messages.get("context.accessory.doubleSlip") : Messages.get("context.accessory.turnout");
                        // Each turnout gets its own nested submenu, so its straight and bent items
                        // stay together under its name.
                        JMenu turnoutMenu = new JMenu(acc.getName());

                        JMenuItem straightItem = new JMenuItem(String.format(Messages.get("context.setAccessoryStraight"), turnoutType));
                        straightItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.STRAIGHT));
                        turnoutMenu.add(straightItem);

                        JMenuItem bentItem = new JMenuItem(String.format(Messages.get("context.setAccessoryBent"), turnoutType));
                        bentItem.addActionListener(e -> actions.setAccessoryState(acc, AccessoryState.DIVERGING));
                        turnoutMenu.add(bentItem);

                        accControlMenu.add(turnoutMenu);
                    } else {
                        // Plain accessories appear as a single name entry that toggles on click.
                        JMenuItem accCtrlItem = new JMenuItem(acc.getName());
                        accCtrlItem.addActionListener(e -> actions.toggleAccessory(acc));
                        accControlMenu.add(accCtrlItem);
                    }
                }

                // Every accessory gets a delete entry here, fixed and crossing included, matching
                // the single case where those also get delete.
                JMenuItem accDelItem = new JMenuItem(acc.getName());
                accDelItem.addActionListener(e -> actions.deleteAccessory(acc));
                accDeleteMenu.add(accDelItem);
            }

            // The properties and delete submenus each have one entry per accessory. Only the
            // control submenu can end up empty, when every accessory is fixed or a crossing.
            menu.add(accPropertiesMenu);
            if (accControlMenu.getItemCount() > 0) {
                menu.add(accControlMenu);
            }
            if (accDeleteMenu.getItemCount() > 0) {
                menu.add(accDeleteMenu);
            }
        }
    }

    /**
     * Adds block-related menu items for elements at the click location.
     *
     * @param menu the popup menu to add items to
     * @param ref the layout element reference
     * @param distance the distance value at the click point
     */
    private void addBlockItems(JPopupMenu menu, LayoutElementRef ref, double distance) {
        // Unlike the other sections, this one also receives the click distance. It passes the
        // distance into the stop and brake checks and captures it in their listeners.
        List<BlockDefinition> blocks = actions.getBlocksAt(ref);

        if (blocks.isEmpty()) {
            return; // No blocks, no menu
        }

        // Divider only after a non-empty block list, consistent with the other sections.
        menu.addSeparator();

        if (blocks.size() == 1) {
            // Single block - no submenu
            BlockDefinition block = blocks.get(0);

            JMenuItem blockPropertiesItem = new JMenuItem(Messages.get("context.blockProperties"));
            blockPropertiesItem.addActionListener(e -> actions.openBlockProperties(block));
            menu.add(blockPropertiesItem);

            // Flip block direction
            JMenuItem flipDirItem = new JMenuItem(Messages.get("context.flipBlockDirection"));
            // Flip is offered for a single block with no can* check.
            flipDirItem.addActionListener(e -> actions.flipBlockDirection(block));
            menu.add(flipDirItem);

            // Move train
            moveItems:
            {
                // The global canMoveTrain gate comes first, and only if it passes is the
                // block-specific canSimpleMove consulted. Trace: global false gives the general
                // cannot-move item. Global true with block true gives simple and route moves.
                // Global true with block false gives a cannot-move item carrying the block's own
                // reason.
                if (!actions.canMoveTrain()) {
                    JMenuItem cannotMoveItem = new JMenuItem(Messages.get("context.cannotMoveTrain"));
                    cannotMoveItem.addActionListener(e -> {
                        JOptionPane.showMessageDialog(parent,
                            actions.getCannotMoveTrainReason(),
                            Messages.get("context.cannotMoveTrain"), JOptionPane.INFORMATION_MESSAGE);
                    });
                    menu.add(cannotMoveItem);
                    // Exactly one outcome is shown: the general cannot-move item, or the simple
                    // and route move pair, or the per-block cannot-move item.
                    break moveItems;
                }

                if (actions.canSimpleMove(block)) {
                    // Simple move
                    JMenuItem simpleMoveItem = new JMenuItem(Messages.get("context.simpleMove"));
                    simpleMoveItem.addActionListener(e -> actions.simpleMoveTrain(block));
                    menu.add(simpleMoveItem);

                    // Route move
                    JMenuItem freeMoveItem = new JMenuItem(Messages.get("context.routeMove"));
                    freeMoveItem.addActionListener(e -> actions.routeMoveBlock(block));
                    menu.add(freeMoveItem);
                    // Leaving the labelled block here skips the per-block cannot-move item that
                    // follows.
                    break moveItems;
                }

                // Same label as the general cannot-move item, but its click reports
                // getCannotMoveReason for this block.
                JMenuItem cannotMoveItem = new JMenuItem(Messages.get("context.cannotMoveTrain"));
                cannotMoveItem.addActionListener(e -> {
                    JOptionPane.showMessageDialog(parent,
                        actions.getCannotMoveReason(block),
                        Messages.get("context.cannotMoveTrain"), JOptionPane.INFORMATION_MESSAGE);
                });
                menu.add(cannotMoveItem);
            }

            // Reverse train - only if a train is placed in this block
            if (actions.canReverseTrain(block)) {
                // Reverse is offered only in this single-block branch, and only when
                // canReverseTrain accepts the block.
                JMenuItem reverseTrainItem = new JMenuItem(Messages.get("context.reverseTrain"));
                reverseTrainItem.addActionListener(e -> actions.reverseTrain(block));
                menu.add(reverseTrainItem);
            }

            // Remove train from block - only if a train is placed in this block
            if (actions.canRemoveTrainFromBlock(block)) {
                JMenuItem removeTrainItem = new JMenuItem(Messages.get("context.removeTrainFromBlock"));
                removeTrainItem.addActionListener(e -> actions.removeTrainFromBlock(block));
                menu.add(removeTrainItem);
            }

            // Set Forward Stop Position
            if (actions.canSetForwardStopPosition(block, ref, distance)) {
                // Each set item appears only if its check accepts this block, element and
                // distance. The same three values go to the setter on click.
                JMenuItem setStopItem = new JMenuItem(Messages.get("context.setForwardStopPosition"));
                setStopItem.addActionListener(e -> actions.setForwardStopPosition(block, ref, distance));
                menu.add(setStopItem);
            }

            // Remove Forward Stop Position - only if stop is set
            if (actions.canRemoveForwardStopPosition(block)) {
                // Remove checks take only the block, so a stop that is set can be removed from a
                // click anywhere on that block.
                JMenuItem removeStopItem = new JMenuItem(Messages.get("context.removeForwardStopPosition"));
                removeStopItem.addActionListener(e -> actions.removeForwardStopPosition(block));
                menu.add(removeStopItem);
            }

            // Set Forward Brake Position
            if (actions.canSetForwardBrakePosition(block, ref, distance)) {
                JMenuItem setBrakeItem = new JMenuItem(Messages.get("context.setForwardBrakePosition"));
                setBrakeItem.addActionListener(e -> actions.setForwardBrakePosition(block, ref, distance));
                menu.add(setBrakeItem);
            }

            // Remove Forward Brake Position - only if brake is set
            if (actions.canRemoveForwardBrakePosition(block)) {
                JMenuItem removeBrakeItem = new JMenuItem(Messages.get("context.removeForwardBrakePosition"));
                removeBrakeItem.addActionListener(e -> actions.removeForwardBrakePosition(block));
                menu.add(removeBrakeItem);
            }

            // Set Reverse Stop Position
            if (actions.canSetReverseStopPosition(block, ref, distance)) {
                // Reverse stop and brake follow the same set and remove pattern as forward, each
                // with its own pair of callbacks.
                JMenuItem setStopItem = new JMenuItem(Messages.get("context.setReverseStopPosition"));
                setStopItem.addActionListener(e -> actions.setReverseStopPosition(block, ref, distance));
                menu.add(setStopItem);
            }

            // Remove Reverse Stop Position - only if stop is set
            if (actions.canRemoveReverseStopPosition(block)) {
                JMenuItem removeStopItem = new JMenuItem(Messages.get("context.removeReverseStopPosition"));
                removeStopItem.addActionListener(e -> actions.removeReverseStopPosition(block));
                menu.add(removeStopItem);
            }

            // Set Reverse Brake Position
            if (actions.canSetReverseBrakePosition(block, ref, distance)) {
                JMenuItem setBrakeItem = new JMenuItem(Messages.get("context.setReverseBrakePosition"));
                setBrakeItem.addActionListener(e -> actions.setReverseBrakePosition(block, ref, distance));
                menu.add(setBrakeItem);
            }

            // Remove Reverse Brake Position - only if brake is set
            if (actions.canRemoveReverseBrakePosition(block)) {
                JMenuItem removeBrakeItem = new JMenuItem(Messages.get("context.removeReverseBrakePosition"));
                removeBrakeItem.addActionListener(e -> actions.removeReverseBrakePosition(block));
                menu.add(removeBrakeItem);
            }

            // Delete block is unconditional and comes after the stop and brake items, ahead of
            // track removal and split.
            JMenuItem deleteBlockItem = new JMenuItem(Messages.get("context.deleteBlock"));
            deleteBlockItem.addActionListener(e -> actions.deleteBlock(block));
            menu.add(deleteBlockItem);

            // Remove Track from Block - only if allowed
            if (actions.canRemoveTrackFromBlock(block, ref)) {
                // Track removal and split both use the clicked element's reference. The click
                // distance plays no part in them.
                JMenuItem removeTrackItem = new JMenuItem(Messages.get("context.removeTrackFromBlock"));
                removeTrackItem.addActionListener(e -> actions.removeTrackFromBlock(block, ref));
                menu.add(removeTrackItem);
            }

            // Split Block Here - only if allowed
            if (actions.canSplitBlock(block, ref)) {
                JMenuItem splitBlockItem = new JMenuItem(Messages.get("context.splitBlockHere"));
                splitBlockItem.addActionListener(e -> actions.splitBlock(block, ref));
                menu.add(splitBlockItem);
            }
        } else {
            // Multiple blocks - use submenus
            JMenu blockPropertiesMenu = new JMenu(Messages.get("context.blockProperties"));
            // There is one submenu per action, filled with block-name entries in the loop and
            // added afterwards only if it has content. Properties, flip and delete get an entry
            // from every block.
            JMenu flipDirMenu = new JMenu(Messages.get("context.flipBlockDirection"));
            JMenu simpleMoveMenu = new JMenu(Messages.get("context.simpleMove"));
            JMenu freeMoveMenu = new JMenu(Messages.get("context.freeMove"));
            JMenu cannotMoveMenu = new JMenu(Messages.get("context.cannotMoveTrain"));
            JMenu removeTrainMenu = new JMenu(Messages.get("context.removeTrainFromBlock"));
            JMenu blockDeleteMenu = new JMenu(Messages.get("context.deleteBlock"));
            JMenu removeTrackMenu = new JMenu(Messages.get("context.removeTrackFromBlock"));
            JMenu splitBlockMenu = new JMenu(Messages.get("context.splitBlockHere"));
            // Each of these flags is set whenever an entry is added to its submenu, so it tracks
            // the same condition as a non-zero item count.
            boolean hasRemoveTrain = false;
            boolean hasRemoveTrack = false;
            boolean hasSplitBlock = false;
            JMenu setForwardStopMenu = new JMenu(Messages.get("context.setForwardStopPosition"));
            JMenu removeForwardStopMenu = new JMenu(Messages.get("context.removeForwardStopPosition"));
            JMenu setForwardBrakeMenu = new JMenu(Messages.get("context.setForwardBrakePosition"));
            JMenu removeForwardBrakeMenu = new JMenu(Messages.get("context.removeForwardBrakePosition"));
            JMenu setReverseStopMenu = new JMenu(Messages.get("context.setReverseStopPosition"));
            JMenu removeReverseStopMenu = new JMenu(Messages.get("context.removeReverseStopPosition"));
            JMenu setReverseBrakeMenu = new JMenu(Messages.get("context.setReverseBrakePosition"));
            JMenu removeReverseBrakeMenu = new JMenu(Messages.get("context.removeReverseBrakePosition"));

            // Blocks are visited in list order, so each submenu lists its blocks in the order
            // getBlocksAt returned them.
            for (BlockDefinition block : blocks) {
                JMenuItem blockPropItem = new JMenuItem(block.getName());
                blockPropItem.addActionListener(e -> actions.openBlockProperties(block));
                blockPropertiesMenu.add(blockPropItem);

                JMenuItem flipItem = new JMenuItem(block.getName());
                flipItem.addActionListener(e -> actions.flipBlockDirection(block));
                flipDirMenu.add(flipItem);

                // Move train
                moveItems:
                {
                    // canMoveTrain is asked again for each block. While it stays false, every
                    // block lands in the cannot-move submenu and the simple and free move submenus
                    // stay empty.
                    if (!actions.canMoveTrain()) {
                        JMenuItem cannotMoveItem = new JMenuItem(block.getName());
                        cannotMoveItem.addActionListener(e -> {
                            JOptionPane.showMessageDialog(parent,
                                actions.getCannotMoveTrainReason(),
                                Messages.get("context.cannotMoveTrain"), JOptionPane.INFORMATION_MESSAGE);
                        });
                        cannotMoveMenu.add(cannotMoveItem);
                        break moveItems;
                    }

                    if (actions.canSimpleMove(block)) {
                        // Simple move menu
                        JMenuItem simpleItem = new JMenuItem(block.getName());
                        simpleItem.addActionListener(e -> actions.simpleMoveTrain(block));
                        simpleMoveMenu.add(simpleItem);

                        // Free move menu
                        JMenuItem freeItem = new JMenuItem(block.getName());
                        freeItem.addActionListener(e -> actions.routeMoveBlock(block));
                        freeMoveMenu.add(freeItem);
                        break moveItems;
                    }

                    // This per-block entry is reached only when the block cannot simple-move.
                    JMenuItem cannotMoveItem = new JMenuItem(block.getName());
                    // This entry shares the cannot-move submenu with the general-reason entries,
                    // but its click reports this block's own reason.
                    cannotMoveItem.addActionListener(e -> {
                        JOptionPane.showMessageDialog(parent,
                            actions.getCannotMoveReason(block),
                            Messages.get("context.cannotMoveTrain"), JOptionPane.INFORMATION_MESSAGE);
                    });
                    cannotMoveMenu.add(cannotMoveItem);
                }

                // Remove train from block - only if a train is placed in this block
                if (actions.canRemoveTrainFromBlock(block)) {
                    // Entries appear only for blocks that canRemoveTrainFromBlock accepts.
                    JMenuItem removeTrainItem = new JMenuItem(block.getName());
                    removeTrainItem.addActionListener(e -> actions.removeTrainFromBlock(block));
                    removeTrainMenu.add(removeTrainItem);
                    hasRemoveTrain = true;
                }

                // Set Forward Stop Position
                if (actions.canSetForwardStopPosition(block, ref, distance)) {
                    // Each block is checked against the same ref and distance, so at one click one
                    // block may accept a stop position and another refuse it.
                    JMenuItem setStopItem = new JMenuItem(block.getName());
                    setStopItem.addActionListener(e -> actions.setForwardStopPosition(block, ref, distance));
                    setForwardStopMenu.add(setStopItem);
                }

                // Remove Forward Stop Position - only if stop is set
                if (actions.canRemoveForwardStopPosition(block)) {
                    JMenuItem removeStopItem = new JMenuItem(block.getName());
                    removeStopItem.addActionListener(e -> actions.removeForwardStopPosition(block));
                    removeForwardStopMenu.add(removeStopItem);
                }

                // Set Forward Brake Position
                if (actions.canSetForwardBrakePosition(block, ref, distance)) {
                    JMenuItem setBrakeItem = new JMenuItem(block.getName());
                    setBrakeItem.addActionListener(e -> actions.setForwardBrakePosition(block, ref, distance));
                    setForwardBrakeMenu.add(setBrakeItem);
                }

                // Remove Forward Brake Position - only if brake is set
                if (actions.canRemoveForwardBrakePosition(block)) {
                    JMenuItem removeBrakeItem = new JMenuItem(block.getName());
                    removeBrakeItem.addActionListener(e -> actions.removeForwardBrakePosition(block));
                    removeForwardBrakeMenu.add(removeBrakeItem);
                }

                // Set Reverse Stop Position
                if (actions.canSetReverseStopPosition(block, ref, distance)) {
                    JMenuItem setStopItem = new JMenuItem(block.getName());
                    setStopItem.addActionListener(e -> actions.setReverseStopPosition(block, ref, distance));
                    setReverseStopMenu.add(setStopItem);
                }

                // Remove Reverse Stop Position - only if stop is set
                if (actions.canRemoveReverseStopPosition(block)) {
                    JMenuItem removeStopItem = new JMenuItem(block.getName());
                    removeStopItem.addActionListener(e -> actions.removeReverseStopPosition(block));
                    removeReverseStopMenu.add(removeStopItem);
                }

                // Set Reverse Brake Position
                if (actions.canSetReverseBrakePosition(block, ref, distance)) {
                    JMenuItem setBrakeItem = new JMenuItem(block.getName());
                    setBrakeItem.addActionListener(e -> actions.setReverseBrakePosition(block, ref, distance));
                    setReverseBrakeMenu.add(setBrakeItem);
                }

                // Remove Reverse Brake Position - only if brake is set
                if (actions.canRemoveReverseBrakePosition(block)) {
                    JMenuItem removeBrakeItem = new JMenuItem(block.getName());
                    removeBrakeItem.addActionListener(e -> actions.removeReverseBrakePosition(block));
                    removeReverseBrakeMenu.add(removeBrakeItem);
                }

                // Every block gets a delete entry, so the delete submenu is never empty here.
                JMenuItem deleteItem = new JMenuItem(block.getName());
                deleteItem.addActionListener(e -> actions.deleteBlock(block));
                blockDeleteMenu.add(deleteItem);

                // Remove Track from Block - only if allowed
                if (actions.canRemoveTrackFromBlock(block, ref)) {
                    // Checked with the clicked element's reference for each block separately.
                    JMenuItem removeTrackItem = new JMenuItem(block.getName());
                    removeTrackItem.addActionListener(e -> actions.removeTrackFromBlock(block, ref));
                    removeTrackMenu.add(removeTrackItem);
                    hasRemoveTrack = true;
                }

                // Split Block Here - only if allowed
                if (actions.canSplitBlock(block, ref)) {
                    // Split entries use the clicked element's reference as the split point,
                    // exactly as in the single-block case.
                    JMenuItem splitItem = new JMenuItem(block.getName());
                    splitItem.addActionListener(e -> actions.splitBlock(block, ref));
                    splitBlockMenu.add(splitItem);
                    hasSplitBlock = true;
                }
            }

            // Submenus are added in a fixed order: properties, flip, the move variants, remove
            // train, the eight stop and brake submenus, delete, remove track, split.
            menu.add(blockPropertiesMenu);
            menu.add(flipDirMenu);
            // Empty submenus are left out instead of appearing as entries with nothing under them.
            if (simpleMoveMenu.getItemCount() > 0) {
                menu.add(simpleMoveMenu);
            }
            if (freeMoveMenu.getItemCount() > 0) {
                menu.add(freeMoveMenu);
            }
            if (cannotMoveMenu.getItemCount() > 0) {
                menu.add(cannotMoveMenu);
            }
            // Uses the flag rather than the count; both mean at least one block added an entry.
            if (hasRemoveTrain) {
                menu.add(removeTrainMenu);
            }
            if (setForwardStopMenu.getItemCount() > 0) {
                menu.add(setForwardStopMenu);
            }
            if (removeForwardStopMenu.getItemCount() > 0) {
                menu.add(removeForwardStopMenu);
            }
            if (setForwardBrakeMenu.getItemCount() > 0) {
                menu.add(setForwardBrakeMenu);
            }
            if (removeForwardBrakeMenu.getItemCount() > 0) {
                menu.add(removeForwardBrakeMenu);
            }
            if (setReverseStopMenu.getItemCount() > 0) {
                menu.add(setReverseStopMenu);
            }
            if (removeReverseStopMenu.getItemCount() > 0) {
                menu.add(removeReverseStopMenu);
            }
            if (setReverseBrakeMenu.getItemCount() > 0) {
                menu.add(setReverseBrakeMenu);
            }
            if (removeReverseBrakeMenu.getItemCount() > 0) {
                menu.add(removeReverseBrakeMenu);
            }
            // Delete has one entry per block, so it is added without a check.
            menu.add(blockDeleteMenu);
            // As with remove train, the flag set in the loop decides whether this submenu appears.
            if (hasRemoveTrack) {
                menu.add(removeTrackMenu);
            }
            if (hasSplitBlock) {
                menu.add(splitBlockMenu);
            }
        }
    }
}
