#!/usr/bin/env python3
"""Stand-in host for the bot, not part of it: starts the real DAIDE server of the PyPI package
`diplomacy` (1.1.2) with one standard-map game on a DAIDE port of this machine, and prints the port.

The game starts when the given number of bot seats is taken; the other powers are left to the
server and hold. Each phase is processed at its deadline, where a power without orders holds
(rule CIVIL_DISORDER) instead of being dropped from the game. Stop it with Ctrl-C.

What the stub changes in the package: at the end of a phase its DAIDE server sends each client the ORD of
that client's own orders only. A DAIDE server sends every client the ORD of every power's orders,
and the bot reads the other powers' ORD (promises kept, attacks, the opponent model), so the stub's
handler sends those too, in the package's form and before the package's SCO and NOW, with a supported
or convoyed unit named with the power that owns it (the package gives it the ordering power). A move by
convoy is sent as DAIDE has it, "CTO province VIA ( seas )": the package reads "A PIC - WAL VIA"
with VIA as the destination and sends no seas.

    python3 stubs/daide_server.py --seats 2 --deadline 30 --port 16713
"""
import argparse
import tempfile

from diplomacy.communication.notifications import GameProcessed
from diplomacy.daide import notification_managers, notifications
from diplomacy.daide.clauses import Province, add_parentheses, parse_order_to_bytes, parse_string
from diplomacy.server.server import Server
from diplomacy.server.server_game import ServerGame
from diplomacy.utils import splitter
from diplomacy.utils.order_results import OK


def on_processed_notification(server, notification, connection_handler, game):
    """The ORD of every power's orders of the processed phase, then the package's notifications
    of the phase without its own ORD."""
    phase_data = notification.previous_phase_data
    phase = splitter.PhaseSplitter(phase_data.state['name'])
    owners = {unit.split()[1][:3]: power for power, units in phase_data.state['units'].items() for unit in units}
    notifs = []
    for power_name in sorted(phase_data.orders):
        for order in phase_data.orders[power_name]:
            via = order.endswith(' VIA')
            order = splitter.OrderSplitter(order[:-len(' VIA')] if via else order)
            if via:
                order.via_flag = 'VIA'
            if len(order) == 1:     # WAIVE
                order.order_type = ' '.join([power_name, order.order_type])
                results = [OK]
            else:
                results = phase_data.results[order.unit]
                order.unit = ' '.join([power_name, order.unit])
            if order.supported_unit:
                order.supported_unit = ' '.join([owners.get(order.supported_unit.split()[1][:3], power_name), order.supported_unit])
            order_bytes = parse_order_to_bytes(phase.phase_type, order)
            if via:     # the seas of the fleets that convoy this move
                convoy = ' C %s - %s' % (order.unit.split(' ', 1)[1], order.destination)
                order_bytes += add_parentheses(b''.join(bytes(parse_string(Province, fleet.split()[1]))
                                                        for orders in phase_data.orders.values() for fleet in orders if fleet.endswith(convoy)))
            notifs.append(notifications.ORD(phase.input_str, order_bytes, [result.code for result in results]))
    package_notifs = notification_managers.on_processed_notification(server, notification, connection_handler, game)
    return notifs + [notif for notif in package_notifs if not isinstance(notif, notifications.ORD)]


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('\n\n')[0])
    parser.add_argument('--seats', type=int, default=2, help='number of bot seats (default 2)')
    parser.add_argument('--deadline', type=int, default=30, help='seconds per phase (default 30)')
    parser.add_argument('--port', type=int, default=16713, help='DAIDE port (default 16713)')
    parser.add_argument('--http-port', type=int, default=8432, help="the server's own web port (default 8432)")
    args = parser.parse_args()

    notification_managers.MAPPING[GameProcessed] = on_processed_notification
    server = Server(server_dir=tempfile.mkdtemp(prefix='daide_server_'))
    game = ServerGame(map_name='standard', n_controls=args.seats, deadline=args.deadline,
                      rules=['POWER_CHOICE', 'CIVIL_DISORDER'], server=server)
    server.start_new_daide_server(game.game_id, port=args.port)
    server.add_new_game(game)
    print('DAIDE port %d' % args.port, flush=True)
    server.start(port=args.http_port)


if __name__ == '__main__':
    main()
