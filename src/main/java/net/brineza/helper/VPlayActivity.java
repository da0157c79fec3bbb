/*
 * Hosts the Qt app and passes lifecycle events on to plugin items. Items register through
 * addPluginItem, which the plugin base constructor calls when Qt's activity is this class. On
 * start, pause and activity result, each registered item gets the matching onPlugin* call, in
 * registration order, after the framework's own handling.
 */
package net.brineza.helper;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import net.brineza.plugins.AbstractPluginItem;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * The app's activity. It forwards its events to every plugin item created while it runs.
 */
public class VPlayActivity extends QtActivity
{
    private final List<AbstractPluginItem> m_pluginItems = new ArrayList<>();
    private boolean m_visible = false;

    public void addPluginItem(AbstractPluginItem item)
    {
        m_pluginItems.add(item);
    }

    /**
     * True while the activity is resumed.
     */
    public boolean isVisible()
    {
        return m_visible;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        for (AbstractPluginItem item : m_pluginItems)
            item.onPluginStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_visible = true;
    }

    @Override
    protected void onPause()
    {
        // Cleared before items hear of the pause, so an item calling isVisible from onPluginPause
        // already sees false.
        m_visible = false;
        super.onPause();
        for (AbstractPluginItem item : m_pluginItems)
            item.onPluginPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        for (AbstractPluginItem item : m_pluginItems)
            item.onPluginActivityResult(requestCode, resultCode, data);
    }
}
