#!/usr/bin/env python3
"""Stand-in host for the bot, not part of it: starts the real DAIDE server of the PyPI package
`diplomacy` (1.1.2) with one standard-map game on a DAIDE port of this machine, and prints the port.

The game starts when the given number of bot seats is taken; the other powers are left to the
server and hold. Each phase is processed at its deadline, where a power without orders holds
(rule CIVIL_DISORDER) instead of being dropped from the game. Stop it with Ctrl-C.

    python3 stubs/daide_server.py --seats 2 --deadline 30 --port 16713
"""
import argparse
import tempfile

from diplomacy.server.server import Server
from diplomacy.server.server_game import ServerGame


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('\n\n')[0])
    parser.add_argument('--seats', type=int, default=2, help='number of bot seats (default 2)')
    parser.add_argument('--deadline', type=int, default=30, help='seconds per phase (default 30)')
    parser.add_argument('--port', type=int, default=16713, help='DAIDE port (default 16713)')
    parser.add_argument('--http-port', type=int, default=8432, help="the server's own web port (default 8432)")
    args = parser.parse_args()

    server = Server(server_dir=tempfile.mkdtemp(prefix='daide_server_'))
    game = ServerGame(map_name='standard', n_controls=args.seats, deadline=args.deadline,
                      rules=['POWER_CHOICE', 'CIVIL_DISORDER'], server=server)
    server.start_new_daide_server(game.game_id, port=args.port)
    server.add_new_game(game)
    print('DAIDE port %d' % args.port, flush=True)
    server.start(port=args.http_port)


if __name__ == '__main__':
    main()
