package com.cynonex.modbusclient.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.cynonex.modbusclient.EngineState
import com.cynonex.modbusclient.MainViewModel
import com.cynonex.modbusclient.R
import com.cynonex.modbusclient.databinding.FragmentTrafficBinding
import com.cynonex.modbusclient.log.PacketDirection

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.sample

class TrafficFragment : Fragment() {

    private var _binding: FragmentTrafficBinding? = null
    private val binding get() = _binding!!

    private val viewModel: MainViewModel by activityViewModels()

    /**
     * The adapter outlives the view, so showHex is reassigned from the ViewModel on every view
     * creation.
     */
    private val adapter = PacketAdapter()

    /** Auto-scroll is "pinned to tail" unless the user has scrolled up to read. */
    private var pinnedToTail = true

    private var lamp: ConnectionLamp? = null
    private var connections: ConnectionsSheet.Handle? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentTrafficBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        binding.recyclerPackets.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerPackets.adapter = adapter
        // No change animations on refresh.
        binding.recyclerPackets.itemAnimator = null

        // Restore the toggles from the ViewModel, which outlives this fragment instance.
        // The switches raise their listeners on programmatic assignment, so set before wiring.
        binding.switchShowHex.isChecked = viewModel.trafficShowHex
        binding.switchAutoScroll.isChecked = viewModel.trafficAutoScroll
        adapter.showHex = viewModel.trafficShowHex

        binding.switchShowHex.setOnCheckedChangeListener { _, checked ->
            viewModel.trafficShowHex = checked
            adapter.showHex = checked
        }

        binding.switchWritesOnly.isChecked = viewModel.trafficWritesOnly
        binding.switchWritesOnly.setOnCheckedChangeListener { _, checked ->
            viewModel.trafficWritesOnly = checked
            // Changing the filter does not bump the log revision, so refresh directly instead of
            // waiting for the flow.
            refresh()
        }

        // "Pinned to tail" means being at the tail: scrolling up unpins, reaching the end re-pins.
        binding.recyclerPackets.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Pinning is recomputed from position rather than from dy. A scroll that lands at the
            // end, including the one made by refresh, keeps or restores the pin.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) == "can still move toward the tail" == not at the tail
                pinnedToTail = !rv.canScrollVertically(1)
            }
        })
        binding.switchAutoScroll.setOnCheckedChangeListener { _, checked ->
            viewModel.trafficAutoScroll = checked
            // Unchecking leaves pinnedToTail as it is; refresh checks both flags. Checking does
            // not scroll at once; the jump happens on the next refresh.
            if (checked) pinnedToTail = true // explicitly opting in to tailing means: snap there
        }

        binding.buttonClear.setOnClickListener {
            // Refresh now so the cleared list and counters show without waiting for the next
            // sample.
            viewModel.packetLog.clear()
            refresh()
        }
        binding.buttonShare.setOnClickListener { share() }

        // The lamp shows the connection status; a tap opens the connections sheet.
        lamp = ConnectionLamp(binding.buttonConnection)
        binding.buttonRun.setOnClickListener { viewModel.toggleRun() }
        binding.buttonConnection.setOnClickListener { showConnections() }

        // Rebuilding the list on every packet would hammer the adapter, so coalesce refreshes.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collectors stop below STARTED and restart on return, and the restart re-seeds, so
            // the list catches up with packets logged while the fragment was stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // The -1 seed gives the first sample window a value, so the list fills within
                    // one interval even before any packet arrives. A burst of revisions then
                    // yields one refresh per 250 ms window.
                    viewModel.packetLog.revision
                        .onStart { emit(-1L) }
                        .sample(REFRESH_INTERVAL_MS)
                        .collect { refresh() }
                }
                launch { viewModel.state.collect { applyEngineState(it) } }
            }
        }
    }

    /**
     * The lamp and the sheet are released before the binding is dropped.
     */
    override fun onDestroyView() {
        lamp?.release()
        lamp = null
        connections?.dismiss()
        connections = null
        binding.recyclerPackets.adapter = null
        _binding = null
        super.onDestroyView()
    }

    /**
     * _binding is read instead of binding, whose getter throws once the view is destroyed.
     */
    internal fun applyEngineState(state: EngineState) {
        // Nothing to update without a view.
        val current = _binding ?: return

        lamp?.apply(state)

        current.buttonRun.setIconResource(
            if (state.running) R.drawable.ic_stop else R.drawable.ic_run,
        )
        current.buttonRun.contentDescription = getString(
            if (state.running) R.string.action_stop else R.string.action_run,
        )
    }

    private fun showConnections() {
        val handle = ConnectionsSheet.show(
            requireContext(),
            viewModel.servers,
            viewModel.pollTargets,
        ) { viewModel.offline = it }
        // Show the current state right away.
        handle.render(viewModel.state.value, viewModel.offline)
        // Clearing the handle on dismiss keeps onDestroyView from dismissing a sheet that is
        // already gone.
        handle.onDismiss { connections = null }
        connections = handle
        handle.show()
    }

    private fun refresh() {
        // The view may already be gone.
        val current = _binding ?: return

        val all = viewModel.packetLog.snapshot()
        val shown = if (viewModel.trafficWritesOnly) all.filter { it.notable } else all

        // The callback runs after the new list is committed, so the scroll targets the new last
        // position.
        adapter.submitList(shown) {
            if (viewModel.trafficAutoScroll && pinnedToTail && shown.isNotEmpty()) {
                current.recyclerPackets.scrollToPosition(shown.size - 1)
            }
        }
        current.textEmpty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE

        // Counters come from the whole snapshot, so the writes-only filter never changes them.
        val tx = all.count { it.direction == PacketDirection.TX }
        val rx = all.count { it.direction == PacketDirection.RX }
        val errors = all.count { it.direction == PacketDirection.ERROR }

        current.textCounters.text =
            if (viewModel.packetLog.dropped > 0) {
                // older packets were dropped from the log, so also show how many are kept
                getString(R.string.traffic_counters_capped, tx, rx, errors, all.size)
            } else {
                getString(R.string.traffic_counters, tx, rx, errors)
            }
    }

    private fun share() {
        val text = viewModel.packetLog.exportText()
        if (text.isEmpty()) {
            Snackbar.make(binding.root, R.string.traffic_empty, Snackbar.LENGTH_SHORT).show()
            return
        }

        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.traffic_share_subject))
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(Intent.createChooser(send, getString(R.string.action_share)))
    }

    private companion object {
        /** Minimum interval between list refreshes. */
        const val REFRESH_INTERVAL_MS = 250L
    }
}
