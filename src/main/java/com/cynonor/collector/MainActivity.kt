package com.cynonor.collector

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.cynonor.collector.ui.navigation.AllLocationsMapRoute
import com.cynonor.collector.ui.navigation.CollectionFormRoute
import com.cynonor.collector.ui.navigation.HistoryDestination
import com.cynonor.collector.ui.navigation.LabelPreviewDestination
import com.cynonor.collector.ui.navigation.LocationDetailDestination
import com.cynonor.collector.ui.navigation.MediaPreviewDestination
import com.cynonor.collector.ui.navigation.NavigationBarContent
import com.cynonor.collector.ui.navigation.PrintSettingsRoute
import com.cynonor.collector.ui.navigation.PrinterScanRoute
import com.cynonor.collector.ui.navigation.PrivacyPolicyRoute
import com.cynonor.collector.ui.navigation.RouteLogListRoute
import com.cynonor.collector.ui.navigation.RouteMapRoute
import com.cynonor.collector.ui.navigation.Screen
import com.cynonor.collector.ui.navigation.SettingsDestination
import com.cynonor.collector.ui.navigation.VoiceManualRoute
import com.cynonor.collector.ui.theme.CollectionLabelTheme
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder

/**
 * The single activity, written as @AndroidEntryPoint's generated Hilt_MainActivity would be: it is
 * injected from the activity component and gives hiltViewModel() Hilt's view model factory.
 */
class MainActivity : ComponentActivity(), GeneratedComponentManagerHolder {
    private val componentManager by lazy { ActivityComponentManager(this) }

    override fun componentManager(): ActivityComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)

    override fun onCreate(savedInstanceState: Bundle?) {
        (generatedComponent() as MainActivity_GeneratedInjector).injectMainActivity(this)
        super.onCreate(savedInstanceState)
        setContent { CollectionLabelTheme { MainScreen() } }
    }
}

private val bottomItems = listOf(Screen.Collection, Screen.History, Screen.AllLocationsMap, Screen.Settings)

@Composable
private fun MainScreen() {
    val navController = rememberNavController()
    val current by navController.currentBackStackEntryAsState()
    Scaffold(
        bottomBar = {
            NavigationBar { NavigationBarContent(bottomItems, current?.destination, navController)(this) }
        }
    ) { innerPadding ->
        NavHost(navController, startDestination = Screen.Collection.route, modifier = Modifier.padding(innerPadding)) {
            composable(Screen.Collection.route) { CollectionFormRoute(navController)(this, it) }
            composable(Screen.History.route) { HistoryDestination(navController)(this, it) }
            composable(Screen.AllLocationsMap.route) { with(AllLocationsMapRoute(navController)) { Content(it) } }
            composable(Screen.Settings.route) { SettingsDestination(navController)(this, it) }
            composable(Screen.PrintSettings.route) { PrintSettingsRoute(navController)(this, it) }
            composable(Screen.PrivacyPolicy.route) { PrivacyPolicyRoute(navController)(this, it) }
            composable(Screen.PrinterScan.route) { with(PrinterScanRoute(navController)) { Content(it) } }
            composable(
                Screen.Preview.route,
                arguments = listOf(navArgument("recordId") { type = NavType.StringType })
            ) { LabelPreviewDestination(navController)(this, it) }
            composable(Screen.VoiceManual.route) { VoiceManualRoute(navController)(this, it) }
            composable(
                Screen.MediaPreview.route,
                arguments = listOf("filePath", "mediaType", "locationId", "specimenId").map { name ->
                    navArgument(name) { type = NavType.StringType; defaultValue = "" }
                }
            ) { MediaPreviewDestination(navController)(this, it) }
            composable(Screen.RouteLogList.route) { with(RouteLogListRoute(navController)) { Content(it) } }
            composable(
                Screen.RouteMap.route,
                arguments = listOf(navArgument("routeLogId") { type = NavType.StringType })
            ) { with(RouteMapRoute(navController)) { Content(it) } }
            composable(
                Screen.LocationDetail.route,
                arguments = listOf(navArgument("locationId") { type = NavType.StringType })
            ) { LocationDetailDestination(navController)(this, it) }
        }
    }
}
