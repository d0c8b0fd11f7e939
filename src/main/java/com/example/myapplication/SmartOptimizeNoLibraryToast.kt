package com.example.myapplication

// Toast when the library has no rows
fun smartOptimizeNoLibraryToast(context: android.content.Context, model: InspectorViewModel) {
    // The language follows isEnglish at the time of the call.
    android.widget.Toast.makeText(
        context,
        if (model.state.value.isEnglish) "No library data found, import first" else "坐标库为空，请先导入数据",
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
