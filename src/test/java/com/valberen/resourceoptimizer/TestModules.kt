package com.valberen.resourceoptimizer

import java.io.File

/** Writes each path → text pair under [root] and returns [root]. */
fun module(root: File, vararg files: Pair<String, String>): File {
    files.forEach { (path, text) -> File(root, path).apply { parentFile.mkdirs() }.writeText(text) }
    return root
}

/**
 * A small module: unused strings greeting_copy, old_title and unused_flag; unused drawables
 * photo_copy and old_icon; unused layout unused_screen; photo/photo_copy and
 * greeting/greeting_copy are duplicates.
 */
fun sampleModule(root: File): File = module(
    root,
    "src/main/AndroidManifest.xml" to """<application android:label="@string/app_name" android:icon="@mipmap/ic_launcher"/>""",
    "src/main/res/values/strings.xml" to """
        <resources>
            <string name="app_name">Sample</string>
            <string name="unused_flag" translatable="false"/>
            <string name="greeting">Hello World</string>
            <string name="greeting_copy">hello  world</string>
            <string name="old_title">Old title</string>
        </resources>
    """.trimIndent(),
    "src/main/res/drawable/photo.png" to "A".repeat(3000),
    "src/main/res/drawable/photo_copy.png" to "A".repeat(3000),
    "src/main/res/drawable/old_icon.png" to "B".repeat(2000),
    "src/main/res/mipmap-hdpi/ic_launcher.png" to "C",
    "src/main/res/layout/activity_main.xml" to """
        <LinearLayout>
            <TextView android:text="@string/greeting"/>
            <ImageView android:src="@drawable/photo"/>
            <include layout="@layout/row_item"/>
        </LinearLayout>
    """.trimIndent(),
    "src/main/res/layout/row_item.xml" to "<TextView/>",
    "src/main/res/layout/unused_screen.xml" to "<FrameLayout/>",
    "src/main/java/com/example/MainActivity.kt" to "class MainActivity { val layout = R.layout.activity_main }",
)

/** Every file under [root] with its text, to show that nothing changed. */
fun snapshot(root: File): Map<String, String> =
    root.walkTopDown().filter { it.isFile }.associate { it.toRelativeString(root) to it.readText() }
