package com.valberen.resourceoptimizer.core.scanner

import java.io.File

/**
 * Walks an Android project directory and enumerates the set of files any later
 * analysis stage needs to look at:
 *  - Kotlin/Java sources, for code references
 *  - resource-definition XML (values, drawables, layouts, manifest)
 *
 * Everything here is lazy and filesystem-only.
 *
 * [projectRoot] is expected to be the module directory being analyzed
 * (the one containing `src/main`).
 */
class ProjectScanner(val projectRoot: File) {

    /** All Kotlin and Java source files found under the project's source roots. */
    val sourceFiles: List<File> by lazy { collectSourceFiles() }

    /** All XML files under the project's main `res` directory plus AndroidManifest.xml. */
    val resourceXmlFiles: List<File> by lazy { collectResourceXmlFiles() }

    /** XML files strictly under `res/values*` — strings.xml, colors.xml, dimens.xml, styles.xml, etc. */
    val valueFiles: List<File> by lazy { collectValueFiles() }

    /** Files under every `res/drawable*`/`res/mipmap*` directory — image + vector resources. */
    val drawableFiles: List<File> by lazy { collectDrawableFiles() }

    /** XML files under every `res/layout*` directory — activity/fragment/item layouts. */
    val layoutFiles: List<File> by lazy { collectLayoutFiles() }

    /** Files under every `res/raw*` directory. */
    val rawFiles: List<File> by lazy { collectRawFiles() }

    /** `src/main/res` (or `res`) root — where resource XML lives. Returns the path even if it doesn't exist. */
    val resDir: File by lazy {
        // The first existing directory wins, and src/main/res is preferred; if neither exists the
        // returned path is missing, so callers check isDirectory first.
        listOf(
            File(projectRoot, "src/main/res"),
            File(projectRoot, "res"),
        ).firstOrNull { it.isDirectory } ?: File(projectRoot, "src/main/res")
    }

    /** `src/main/java` (or `src/main/kotlin`, or `src`) root — where source files live. */
    val srcDir: File by lazy {
        listOf(
            File(projectRoot, "src/main/java"),
            File(projectRoot, "src/main/kotlin"),
            File(projectRoot, "src"),
        ).firstOrNull { it.isDirectory } ?: File(projectRoot, "src")
    }

    private fun collectSourceFiles(): List<File> {
        // The Java and Kotlin roots can both contribute; bare src is used only when there is no
        // src/main, so src/main sources are never walked twice.
        val candidates = listOfNotNull(
            File(projectRoot, "src/main/java").takeIf { it.isDirectory },
            File(projectRoot, "src/main/kotlin").takeIf { it.isDirectory },
            // Fallback: non-standard layouts that put sources directly under src/.
            File(projectRoot, "src").takeIf { it.isDirectory && !File(projectRoot, "src/main").isDirectory },
        )
        return candidates.flatMap { dir ->
            dir.walkTopDown()
                .filter { it.isFile && (it.extension == "kt" || it.extension == "java") }
                .toList()
        }.distinct()
    }

    private fun collectResourceXmlFiles(): List<File> {
        val found = mutableListOf<File>()
        // Any AndroidManifest.xml under the project root, skipping build and .gradle output.
        if (projectRoot.isDirectory) {
            // The filter checks only the path below projectRoot, so folders named build or .gradle
            // above it do not matter.
            projectRoot.walkTopDown()
                .filter {
                    it.isFile && it.name == "AndroidManifest.xml" &&
                        (File.separator + it.toRelativeString(projectRoot)).let { below ->
                            !below.contains("${File.separator}build${File.separator}") &&
                                !below.contains("${File.separator}.gradle${File.separator}")
                        }
                }
                .forEach(found::add)
        }
        if (resDir.isDirectory) {
            found += resDir.walkTopDown()
                .filter { it.isFile && it.extension == "xml" }
        }
        // resDir normally sits inside projectRoot, so a manifest under res is found by both walks;
        // distinct keeps one copy.
        return found.distinct()
    }

    private fun collectValueFiles(): List<File> {
        if (!resDir.isDirectory) return emptyList()
        // Only direct children of values, values-night, values-es and similar folders match,
        // because the parent folder name is tested.
        return resDir.walkTopDown()
            .filter { it.isFile && it.extension == "xml" && it.parentFile?.name?.startsWith("values") == true }
            .toList()
    }

    private fun collectDrawableFiles(): List<File> {
        if (!resDir.isDirectory) return emptyList()
        // No extension filter is applied, so PNG, WebP and XML drawables are all included.
        return resDir.walkTopDown()
            .filter { it.isFile && it.parentFile?.name?.let { n -> n.startsWith("drawable") || n.startsWith("mipmap") } == true }
            .toList()
    }

    private fun collectLayoutFiles(): List<File> {
        if (!resDir.isDirectory) return emptyList()
        return resDir.walkTopDown()
            .filter { it.isFile && it.extension == "xml" && it.parentFile?.name?.startsWith("layout") == true }
            .toList()
    }

    private fun collectRawFiles(): List<File> {
        if (!resDir.isDirectory) return emptyList()
        return resDir.walkTopDown()
            .filter { it.isFile && it.parentFile?.name?.startsWith("raw") == true }
            .toList()
    }

    /**
     * Each count triggers its lazy walk on first access, so the first call scans the tree; raw
     * files are not counted.
     */
    fun summary(): String = buildString {
        appendLine("Project root : ${projectRoot.absolutePath}")
        appendLine("Source files : ${sourceFiles.size}")
        appendLine("XML resources: ${resourceXmlFiles.size}")
        appendLine("Value files  : ${valueFiles.size}")
        appendLine("Drawables    : ${drawableFiles.size}")
        appendLine("Layouts      : ${layoutFiles.size}")
    }
}
