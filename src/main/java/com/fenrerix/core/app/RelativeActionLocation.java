/*
 * Computes where a new action component goes inside a Swing container, relative to an existing
 * component found by an anchor action id. getInsertIndex looks at each child in order and takes
 * its id from the component name. If the name is null, it reads the id from the ApplicationAction
 * returned by a reflective getAction() call. The first index whose id equals the anchor id,
 * shifted by the RelativePosition offset, is the result. The constructors pass the UI path on to
 * ActionLocation and set the inherited separator flags.
 */
package com.fenrerix.core.app;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;

import javax.swing.JMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specifies a location relative to the specified anchor action.
 * The insert index is the index of the anchor action, shifted by the
 * offset of the given {@link RelativePosition}.
 * @see UIRegion
 * @see RelativePosition
 */
public class RelativeActionLocation extends ActionLocation {

    private static final Logger logger = LoggerFactory.getLogger(RelativeActionLocation.class);
    
    /**
     * The offset is added to the anchor's index, so for an anchor at index 3, BEFORE gives 3 (the
     * new item pushes the anchor down) and AFTER gives 4.
     */
    public enum RelativePosition {
        BEFORE(0), AFTER(1);
        
        private int offset;
        
        RelativePosition(final int offset) {
            this.offset = offset;
        }
        
        public final int position(final int position) {
            return position + offset;
        }
    }
    
    private RelativePosition uiPosition;
    private String anchorActionId;
    
    /**
     * No separators are inserted on either side unless the longer constructor is used.
     */
    public RelativeActionLocation(final String ui, final RelativePosition uiPosition, final String anchorActionId) {
        this(ui, uiPosition, anchorActionId, false, false);
    }
    
    public RelativeActionLocation(final String ui, final RelativePosition uiPosition, final String anchorActionId, final boolean insertSeparatorBeforeAction, final boolean insertSeparatorAfterAction) {
        super(ui);
        this.uiPosition = uiPosition;
        this.anchorActionId = anchorActionId;
        // These flags are fields declared in ActionLocation and are set here directly rather than
        // through the super constructor.
        insertMenuItemSeparatorBeforeAction = insertSeparatorBeforeAction;
        insertMenuItemSeparatorAfterAction = insertSeparatorAfterAction;
    }
    
    /**
     * Only the region's path is kept; uiRegion must be non-null because getPath() is called on it
     * at once.
     */
    public RelativeActionLocation(final UIRegion uiRegion, final RelativePosition uiPosition, final String anchorActionId) {
        this(uiRegion.getPath(), uiPosition, anchorActionId);
    }
    
    public RelativeActionLocation(final UIRegion uiRegion, final RelativePosition uiPosition, final String anchorActionId, final boolean insertSeparatorBeforeAction, final boolean insertSeparatorAfterAction) {
        this(uiRegion.getPath(), uiPosition, anchorActionId, insertSeparatorBeforeAction, insertSeparatorAfterAction);
    }
    
    public RelativePosition getUIPosition() {
        return uiPosition;
    }

    public String getAnchorActionId() {
        return anchorActionId;
    }
    
    @Override
    protected int getInsertIndex(final Container ui) {
        int result = -1;
        // A JMenu keeps its items in its popup menu, so its own getComponents() would not list
        // them; getMenuComponents() returns the items instead.
        final Component[] children = ((ui instanceof JMenu) ? ((JMenu)ui).getMenuComponents() : ui.getComponents());
        for (int i=0; i<children.length; i++) {
            final Component child = children[i];
            // A non-null component name takes precedence, and the action is only consulted when no
            // name is set.
            String actionId = child.getName();
            if (actionId == null) {
                Method getActionMethod = null;
                Object action = null;
                try {
                    // Reflection lets any component class with a public no-argument getAction()
                    // take part, for example Swing buttons and menu items, without a common
                    // interface.
                    getActionMethod = child.getClass().getMethod("getAction");
                    action = getActionMethod.invoke(child);
                    if (action != null) {
                        // A non-ApplicationAction throws ClassCastException here, which is caught
                        // below; actionId then stays null and this child cannot match.
                        actionId = ((ApplicationAction)action).getId();
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Action of component is null: "+child);
                        }
                    }
                } catch (NoSuchMethodException ex) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Component class does not have method 'getAction()': "+child.getClass().getSimpleName());
                    }
                } catch (ClassCastException ex) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Action is no ApplicationAction: "+action);
                    }
                } catch (Exception ex) {
                    // Any other reflective failure is logged and the child is skipped, so one odd
                    // component does not stop the scan.
                    logger.info(ex.toString(), ex);
                }
            }
            // anchorActionId must be non-null; a child whose id could not be resolved (null) never
            // matches.
            if (anchorActionId.equals(actionId)) {
                // The first matching child wins, and later children with the same id are ignored.
                result = uiPosition.position(i);
                break;
            }
        }
        // -1 is returned when the container has no children or none matches the anchor id.
        return result;
    }
    
    
}
