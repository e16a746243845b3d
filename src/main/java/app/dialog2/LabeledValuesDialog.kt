/*
 * Displays the keys and values of a JSONObject as a list of label/value rows. A caller turns the
 * JSON into fragment arguments with toBundle, which stores two parallel string lists under
 * "labels" and "values". onCreateView zips those lists back into LabeledValue rows and hands them
 * to ValuesAdapter, which binds each row's two text views. The dialog keeps no state beyond its
 * arguments.
 */
package app.dialog2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import res.DialogLayoutIds
import res.IdRes
import kotlin.math.min

/**
 * Show a dialog fragment for labeled values (key/value pairs).
 */
class LabeledValuesDialog : DialogFragment() {

    companion object {

        /**
         * Index i in both lists refers to the same key. Each value goes through toString, so
         * {"a":1,"b":true} gives labels [a, b] and values ["1", "true"] in the order keys() yields
         * them.
         */
        private fun parseLabeledValues(json: JSONObject): Pair<List<String>, List<String>> {
            val labels = mutableListOf<String>()
            val values = mutableListOf<String>()

            for (key in json.keys()) {
                labels += key
                values += json.get(key).toString()
            }

            return Pair(labels, values)
        }

        fun toBundle(json: JSONObject): Bundle {
            val labeledValues = parseLabeledValues(json)
            val args = Bundle()
            // putStringArrayList takes an ArrayList, so the lists are wrapped before storing.
            args.putStringArrayList("labels", ArrayList(labeledValues.first))
            args.putStringArrayList("values", ArrayList(labeledValues.second))
            return args
        }
    }

    /**
     * Internal data class for key/value pair
     */
    private data class LabeledValue(val label: String, val value: String)

    /**
     * An RecyclerView adapter implementation for a list of LabeledValue items.
     */
    private class ValuesAdapter(private val inflater: LayoutInflater, private val items: List<LabeledValue>) : RecyclerView.Adapter<ValuesAdapter.RowHolder>() {

        /**
         * Both text views are looked up once per holder and reused on every bind.
         */
        class RowHolder(v: View) : RecyclerView.ViewHolder(v) {
            val labelView: TextView = v.findViewById(IdRes.tvLabel)
            val valueView: TextView = v.findViewById(IdRes.tvValue)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            val view = inflater.inflate(DialogLayoutIds.itemLabeledValue, parent, false)
            return RowHolder(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val item = items[position]
            holder.labelView.text = item.label
            holder.valueView.text = item.value
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(DialogLayoutIds.dlgLabeledValues, container, false)

        val ctx = requireContext()
        val rv = view.findViewById<RecyclerView>(IdRes.recyclerView)
        rv.layoutManager = LinearLayoutManager(ctx)

        // With no arguments, no adapter is set and the list stays empty.
        arguments?.let { args ->
            val labels = args.getStringArrayList("labels")
            val values = args.getStringArrayList("values")

            val list = mutableListOf<LabeledValue>()

            if (labels != null && values != null) {
                // Pairing stops at the shorter list: 3 labels and 2 values give 2 rows, and the
                // extra label is dropped.
                val max = min(labels.size, values.size)

                for (i in 0 until max) {
                    val label = labels[i]
                    val value = values[i]
                    list += LabeledValue(label, value)
                }
            }

            // The adapter gets a fixed list here and is not updated afterwards.
            rv.adapter = ValuesAdapter(requireActivity().layoutInflater, list)
        }

        return view
    }
}
