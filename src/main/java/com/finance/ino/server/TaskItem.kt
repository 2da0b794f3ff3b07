/*
 * Gson fills these fields from task_Id, task_Text and task_Version; each key's casing must match
 * the JSON exactly.
 */
package com.finance.ino.server

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TaskItem(
    @SerializedName("task_Id")
    @Expose
    var taskId: Long,
    @SerializedName("task_Text")
    @Expose
    var taskText: String,
    @SerializedName("task_Version")
    @Expose
    var taskVersion: Int
)
